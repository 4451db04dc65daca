/*
 * Search of the stand-in backend: buscar.php?ajax=1&q= finds users by name or @user (blocked
 * accounts left out), each with all their publications (group posts left out), boomerangs and
 * stories, and users whose publications, boomerangs or stories hold the text, each with just those.
 * The only stories the stand-in keeps are group stories: a user's stories here are theirs from the
 * last 24 hours in groups the searcher belongs to (one per id, as ids count per group and the app
 * keys its tiles by id). Each term asked is kept in `asked`.
 */
package app.sinfiltro.stubs.server

class Search(private val server: StubServer) {
    val asked = mutableListOf<String>()

    init {
        server.route("buscar.php", ::search)
    }

    internal fun search(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val term = call.param("q").trim().removePrefix("@")
        asked += term
        if (term.isEmpty()) return@run server.json(mapOf("ok" to true, "resultados" to emptyList<Any>()))
        val dayAgo = System.currentTimeMillis() - 24 * 3600 * 1000L
        val results = server.users.all.filter { it.blockedReason == null }.mapNotNull { user ->
            val byName = user.nombre.contains(term, true) || user.usuario.contains(term, true)
            fun <T> found(items: List<T>, text: (T) -> String) = items.filter { byName || text(it).contains(term, true) }
            val posts = found(server.feed.posts.filter { it.authorId == user.id && it.groupId == 0 }) { it.descripcion }
            val boomerangs = found(server.boomerangs.boomerangs.filter { it.authorId == user.id }) { it.descripcion }
            val stories = found(
                server.groups.groups.filter { viewer.id in it.memberIds }.flatMap { it.stories }
                    .filter { it.userId == user.id && it.createdAt >= dayAgo }.distinctBy { it.id }
            ) { it.titulo }
            if (!byName && posts.isEmpty() && boomerangs.isEmpty() && stories.isEmpty()) return@mapNotNull null
            mapOf(
                "id" to user.id,
                "nombre" to user.nombre,
                "usuario" to user.usuario,
                "foto_perfil" to user.avatar.orEmpty(),
                "biografia" to user.bio,
                "estado" to user.estado,
                "contenido" to mapOf(
                    "publicaciones" to posts.map {
                        mapOf("id" to it.id, "archivo" to it.mediaUrl.orEmpty(), "descripcion" to it.descripcion, "tipo" to it.tipo)
                    },
                    "boomerangs" to boomerangs.map {
                        mapOf("id" to it.id, "archivo" to it.archivo, "descripcion" to it.descripcion, "tipo" to "video")
                    },
                    "historias" to stories.map {
                        mapOf("id" to it.id, "archivo" to it.archivo, "descripcion" to it.titulo, "tipo" to it.tipo)
                    },
                ),
            )
        }
        server.json(mapOf("ok" to true, "resultados" to results))
    }
}
