/*
 * Boomerangs (short videos) of the stand-in backend. boomerangs/index.php?accion=lista_nativa
 * answers everyone's boomerangs (usuario_id 0) or one user's, newest first, as
 * {"ok":true,"boomerangs":[...]}; accion=sin_datos hands a boomerang's file to the SINF protocol.
 */
package app.sinfiltro.stubs.server

class Boomerang(val id: Int, val authorId: Int, val descripcion: String, val archivo: String, val fecha: String)

class Boomerangs(private val server: StubServer) {
    val boomerangs = mutableListOf<Boomerang>()

    init {
        server.route("boomerangs/index.php", ::handle)
        server.sinf.sources += { call -> boomerangs.firstOrNull { it.id == call.int("boomerang_id") }?.archivo }
    }

    fun json(item: Boomerang): Map<String, Any?> {
        val author = server.users.byId(item.authorId)
        return mapOf(
            "id" to item.id,
            "usuario_id" to item.authorId,
            "nombre" to author?.nombre.orEmpty(),
            "usuario" to author?.usuario.orEmpty(),
            "foto_perfil" to author?.avatar.orEmpty(),
            "descripcion" to item.descripcion,
            "archivo" to item.archivo,
            "tipo" to "video",
            "likes" to 0,
            "me_gusta" to false,
            "comentarios" to 0,
            "guardado" to false,
            "monedas" to 0,
            "verificado" to (author?.verified ?: false),
        )
    }

    private fun handle(call: Call) = run {
        call.user ?: return@run server.unauthorized()
        when (call.param("accion")) {
            "lista_nativa" -> {
                val userId = call.int("usuario_id")
                val items = boomerangs.filter { userId == 0 || it.authorId == userId }.sortedByDescending { it.id }
                server.json(mapOf("ok" to true, "boomerangs" to items.map(::json)))
            }
            "sin_datos" -> server.sinf.answer(call, server.sinf.sources.firstNotNullOfOrNull { it(call) })
            else -> server.json(mapOf("ok" to false, "error" to "Acción no válida"))
        }
    }
}
