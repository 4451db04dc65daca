/*
 * Posts of the stand-in backend. feed.php pages through the posts the signed-in user may see,
 * newest first (limit, before_id): every ordinary post and the posts of the groups they belong
 * to, or one user's posts (user_id). publicar.php (multipart) adds the signed-in user's post, with
 * its file stored in Media when one was sent; with modo=grupo it goes to a group of theirs
 * (grupo_id). A protected post's file is handed out only through SINF (reproductor.php by post id,
 * in viewer and audio modes). recommendation-event.php keeps the view, complete and like events.
 * index.php's form actions are looked up in `actions` (WebPages' index.php asks there first, and
 * other areas add theirs): the author edits (editar_publicacion) or deletes (eliminar) a post, and
 * a moderator (`moderators`, whose JSON says is_admin) removes another's post with a message
 * (eliminar_admin_moderacion), kept in `moderations`. Media is served as stored whatever
 * `?quality=` a player asks for. A user's JSON carries their post count, and other areas add their
 * fields to a post's JSON through `fields`. A few posts are seeded so
 * a fresh feed has something to show.
 */
package app.sinfiltro.stubs.server

import okhttp3.mockwebserver.MockResponse

class Post(
    val id: Int,
    val authorId: Int,
    var descripcion: String,
    val tipo: String,
    val fecha: String,
    val mediaUrl: String? = null,
    val mediaKind: String = "none",
    val groupId: Int = 0,
    val mediaProtected: Boolean = false,
)

class RecommendationEvent(val userId: Int, val contentId: Int, val creatorId: Int, val eventType: String, val durationMs: Long)

class Moderation(val postId: Int, val moderatorId: Int, val authorId: Int, val message: String)

class Feed(private val server: StubServer) {
    val posts = mutableListOf(
        Post(1, 2, "Primer día en Sin/Filtro. ¡Hola a todos!", "texto", "2026-01-20 09:15:00"),
        Post(2, 3, "¿Alguien para un café esta tarde?", "texto", "2026-01-21 17:40:00"),
    )
    private var nextId = 3
    val events = mutableListOf<RecommendationEvent>()
    val moderators = mutableSetOf<Int>()
    val moderations = mutableListOf<Moderation>()
    val actions = HashMap<String, (Call) -> MockResponse>()

    /** Each hook adds its area's fields (likes, comments, coins…) to a post's JSON as the viewer sees it. */
    val fields = mutableListOf<(post: Post, viewer: User?, json: MutableMap<String, Any?>) -> Unit>()

    init {
        server.route("api/v1/feed.php", ::feed)
        server.route("publicar.php", ::publish)
        server.route("api/v1/recommendation-event.php", ::event)
        server.users.fields += { user, _, json ->
            json["posts_count"] = posts.count { it.authorId == user.id }
            json["is_admin"] = user.id in moderators
        }
        server.sinf.sources += { call ->
            posts.firstOrNull { it.id == call.int("id") }?.mediaUrl
                ?.takeIf { call.param("media") != "1" && call.param("modo") in setOf("visor", "audio_feed") }
        }
        actions["editar_publicacion"] = { call -> ownPost(call) { post -> post.descripcion = call.param("descripcion").trim() } }
        actions["eliminar"] = { call -> ownPost(call) { post -> posts.remove(post) } }
        actions["eliminar_admin_moderacion"] = ::moderate
    }

    /** Next free id, for posts the server makes (and tests seed) beside the ones published. */
    fun newId(): Int = nextId++

    fun json(post: Post, viewer: User?): Map<String, Any?> {
        val author = server.users.byId(post.authorId)
        val group = server.groups.byId(post.groupId)
        return linkedMapOf<String, Any?>(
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
            "media_protected" to post.mediaProtected,
            "verified" to (author?.verified ?: false),
            "group_id" to post.groupId,
            "group_name" to group?.nombre.orEmpty(),
            "group_description" to group?.descripcion.orEmpty(),
            "group_photo" to group?.foto.orEmpty(),
        ).also { json -> fields.forEach { it(post, viewer, json) } }
    }

    private fun visible(post: Post, viewer: User) = post.groupId == 0 || viewer.id in server.groups.byId(post.groupId)?.memberIds.orEmpty()

    private fun feed(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val limit = call.int("limit").takeIf { it > 0 } ?: 30
        val beforeId = call.int("before_id")
        val userId = call.int("user_id")
        val page = posts.asSequence()
            .filter { visible(it, viewer) }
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
        val text = call.param("descripcion").trim()
        if (upload == null && text.isEmpty()) return@run server.json(mapOf("ok" to false, "error" to "La publicación está vacía."), 400)
        val groupId = if (call.param("modo") == "grupo") call.int("grupo_id") else 0
        if (groupId != 0 && author.id !in server.groups.byId(groupId)?.memberIds.orEmpty()) {
            return@run server.json(mapOf("ok" to false, "error" to "No perteneces a ese grupo."), 403)
        }
        val kind = when {
            upload == null -> "none"
            upload.contentType.startsWith("video/") -> "video"
            upload.contentType.startsWith("audio/") -> "audio"
            else -> "image"
        }
        val post = Post(
            newId(), author.id, text, if (upload == null) "texto" else kind, server.now(),
            upload?.let { server.media.put("publicaciones", it) }, kind, groupId,
        )
        posts += post
        server.json(mapOf("ok" to true, "id" to post.id))
    }

    private fun event(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        events += RecommendationEvent(viewer.id, call.int("content_id"), call.int("creator_id"), call.param("event_type"), call.param("duration_ms").toLongOrNull() ?: 0L)
        server.json(mapOf("ok" to true))
    }

    private fun ownPost(call: Call, change: (Post) -> Unit): MockResponse {
        val viewer = call.user ?: return server.unauthorized()
        val post = posts.firstOrNull { it.id == call.int("publicacion_id") }
            ?: return server.json(mapOf("ok" to false, "error" to "Publicación no encontrada."))
        if (post.authorId != viewer.id) return server.json(mapOf("ok" to false, "error" to "Solo el autor puede cambiar esta publicación."))
        change(post)
        return server.json(mapOf("ok" to true))
    }

    private fun moderate(call: Call): MockResponse {
        val viewer = call.user ?: return server.unauthorized()
        if (viewer.id !in moderators) return server.json(mapOf("ok" to false, "error" to "No tienes permisos de moderación."))
        val post = posts.firstOrNull { it.id == call.int("publicacion_id") }
            ?: return server.json(mapOf("ok" to false, "error" to "Publicación no encontrada."))
        posts.remove(post)
        moderations += Moderation(post.id, viewer.id, post.authorId, call.param("mensaje").trim())
        return server.json(mapOf("ok" to true))
    }
}
