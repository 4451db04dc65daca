/*
 * Search of the stand-in backend: buscar.php?ajax=1&q= finds users by name or @user (blocked
 * accounts left out) and returns each with their publications and boomerangs.
 */
package app.sinfiltro.stubs.server

class Search(private val server: StubServer) {
    init {
        server.route("buscar.php", ::search)
    }

    private fun search(call: Call) = run {
        call.user ?: return@run server.unauthorized()
        val term = call.param("q").trim().removePrefix("@")
        if (term.isEmpty()) return@run server.json(mapOf("ok" to true, "resultados" to emptyList<Any>()))
        val found = server.users.all.filter {
            it.blockedReason == null && (it.nombre.contains(term, true) || it.usuario.contains(term, true))
        }
        val results = found.map { user ->
            mapOf(
                "id" to user.id,
                "nombre" to user.nombre,
                "usuario" to user.usuario,
                "foto_perfil" to user.avatar.orEmpty(),
                "biografia" to user.bio,
                "estado" to user.estado,
                "contenido" to mapOf(
                    "publicaciones" to server.feed.posts.filter { it.authorId == user.id }.map {
                        mapOf("id" to it.id, "archivo" to it.mediaUrl.orEmpty(), "descripcion" to it.descripcion, "tipo" to it.tipo)
                    },
                    "boomerangs" to server.boomerangs.boomerangs.filter { it.authorId == user.id }.map {
                        mapOf("id" to it.id, "archivo" to it.archivo, "descripcion" to it.descripcion, "tipo" to "video")
                    },
                    "historias" to emptyList<Any>(),
                ),
            )
        }
        server.json(mapOf("ok" to true, "resultados" to results))
    }
}
