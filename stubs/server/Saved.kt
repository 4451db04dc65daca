/*
 * Saved messages of the stand-in backend: each user's own list of kept chat messages and personal
 * notes. guardar_mensajes.php?accion=listar returns the signed-in user's list, newest first.
 */
package app.sinfiltro.stubs.server

class Saved(private val server: StubServer) {
    /** Per user id, the saved items in the JSON shape the app reads. */
    val byUser = HashMap<Int, MutableList<Map<String, Any?>>>()

    init {
        server.route("guardar_mensajes.php", ::handle)
    }

    private fun handle(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        when (call.param("accion")) {
            "listar" -> server.json(mapOf("ok" to true, "mensajes" to byUser[viewer.id].orEmpty().reversed()))
            else -> server.json(mapOf("ok" to false, "error" to "Acción no válida"))
        }
    }
}
