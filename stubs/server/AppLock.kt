/*
 * App lock settings of the stand-in backend, per user: whether the PIN lock is on, when it locks
 * (salir, regresar or minuto) and the PIN, kept only as a SHA-256 hash. app-lock.php answers the
 * signed-in user's: accion=estado reads the setting, guardar sets the PIN (at least 4 characters,
 * typed twice alike) and the mode, verificar checks a PIN, desactivar checks it and turns the lock
 * off.
 */
package app.sinfiltro.stubs.server

import java.security.MessageDigest

class AppLock(private val server: StubServer) {
    class Setting(var enabled: Boolean = false, var modo: String = "regresar", var pinHash: String? = null) {
        fun matches(pin: String) = enabled && pinHash == hash(pin)
    }

    val byUser = HashMap<Int, Setting>()

    init {
        server.route("api/v1/app-lock.php", ::handle)
    }

    private fun handle(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val setting = byUser.getOrPut(viewer.id) { Setting() }
        val pin = call.param("pin")
        when (call.param("accion")) {
            "estado" -> server.json(mapOf("ok" to true, "enabled" to setting.enabled, "modo" to setting.modo))
            "guardar" -> when {
                pin.length < 4 -> refuse("El PIN debe tener al menos 4 caracteres.")
                pin != call.param("repetir_pin") -> refuse("Los PIN no coinciden.")
                call.param("modo") !in MODES -> refuse("Modo de bloqueo no válido.")
                else -> {
                    setting.enabled = true
                    setting.modo = call.param("modo")
                    setting.pinHash = hash(pin)
                    server.json(mapOf("ok" to true, "enabled" to true, "modo" to setting.modo))
                }
            }
            "verificar" -> if (setting.matches(pin)) server.json(mapOf("ok" to true)) else refuse("PIN incorrecto.")
            "desactivar" -> if (setting.matches(pin)) {
                setting.enabled = false
                setting.pinHash = null
                server.json(mapOf("ok" to true, "enabled" to false))
            } else refuse("PIN incorrecto.")
            else -> refuse("Acción no válida")
        }
    }

    private fun refuse(message: String) = server.json(mapOf("ok" to false, "message" to message))

    companion object {
        val MODES = setOf("salir", "regresar", "minuto")

        fun hash(pin: String): String = MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
