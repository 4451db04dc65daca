/*
 * App lock settings of the stand-in backend, per user: whether the PIN lock is on and when it
 * locks (salir, regresar or minuto). app-lock.php?accion=estado answers the signed-in user's.
 */
package app.sinfiltro.stubs.server

class AppLock(private val server: StubServer) {
    class Setting(var enabled: Boolean = false, var modo: String = "regresar")

    val byUser = HashMap<Int, Setting>()

    init {
        server.route("api/v1/app-lock.php", ::handle)
    }

    private fun handle(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val setting = byUser.getOrPut(viewer.id) { Setting() }
        when (call.param("accion")) {
            "estado" -> server.json(mapOf("ok" to true, "enabled" to setting.enabled, "modo" to setting.modo))
            else -> server.json(mapOf("ok" to false, "message" to "Acción no válida"))
        }
    }
}
