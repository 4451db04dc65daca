/*
 * Posts of the stand-in backend. feed.php pages through every post, newest first (limit,
 * before_id), or through one user's posts (user_id); publicar.php (multipart) adds the signed-in
 * user's post, with its file stored in Media when one was sent; a user's JSON carries their post
 * count. A few posts are seeded so a fresh feed has something to show.
 */
package app.sinfiltro.stubs.server

class Post(
    val id: Int,
    val authorId: Int,
    var descripcion: String,
    val tipo: String,
    val fecha: String,
    val mediaUrl: String? = null,
    val mediaKind: String = "none",
)

class Feed(private val server: StubServer) {
    val posts = mutableListOf(
        Post(1, 2, "Primer día en Sin/Filtro. ¡Hola a todos!", "texto", "2026-01-20 09:15:00"),
        Post(2, 3, "¿Alguien para un café esta tarde?", "texto", "2026-01-21 17:40:00"),
    )
    private var nextId = 3

    init {
        server.route("api/v1/feed.php", ::feed)
        server.route("publicar.php", ::publish)
        server.users.fields += { user, _, json -> json["posts_count"] = posts.count { it.authorId == user.id } }
    }

    fun json(post: Post, viewer: User?): Map<String, Any?> {
        val author = server.users.byId(post.authorId)
        return linkedMapOf(
            "id" to post.id,
            "user_id" to post.authorId,
            "nombre" to author?.nombre.orEmpty(),
            "usuario" to author?.usuario.orEmpty(),
            "descripcion" to post.descripcion,
            "tipo" to post.tipo,
            "fecha" to post.fecha,
            "likes" to 0,
            "comments" to 0,
            "liked" to false,
            "avatar_url" to author?.avatar,
            "media_kind" to post.mediaKind,
            "media_url" to post.mediaUrl,
            "verified" to (author?.verified ?: false),
        )
    }

    private fun feed(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val limit = call.int("limit").takeIf { it > 0 } ?: 30
        val beforeId = call.int("before_id")
        val userId = call.int("user_id")
        val page = posts.asSequence()
            .filter { userId == 0 || it.authorId == userId }
            .filter { beforeId == 0 || it.id < beforeId }
            .sortedByDescending { it.id }
            .take(limit)
            .map { json(it, viewer) }
            .toList()
        server.json(mapOf("ok" to true, "posts" to page))
    }

    private fun publish(call: Call) = run {
        val author = call.user ?: return@run server.unauthorized()
        val upload = call.files.values.firstOrNull { it.bytes.isNotEmpty() }
        val kind = when {
            upload == null -> "none"
            upload.contentType.startsWith("video/") -> "video"
            else -> "image"
        }
        val post = Post(
            nextId++, author.id, call.param("descripcion"), if (upload == null) "texto" else kind, server.now(),
            upload?.let { server.media.put("publicaciones", it) }, kind,
        )
        posts += post
        server.json(mapOf("ok" to true, "id" to post.id))
    }
}
