/*
 * Notifications and push tokens of the stand-in backend. The server makes a notification for a
 * user when someone else acts on them (`notify`: a like or a comment on their post, a follow, a
 * private message); me.php lists the signed-in user's own, newest first, with the unread count.
 * index.php's leer_notificacion marks one of the user's notifications read and
 * marcar_todas_leidas all of them. guinos.php register_token keeps the device's push token for
 * the signed-in user in `tokens`.
 */
package app.sinfiltro.stubs.server

import okhttp3.mockwebserver.MockResponse

class Notification(
    val id: Int,
    val userId: Int,
    val tipo: String,
    val mensaje: String,
    val fromId: Int,
    val referenciaId: Int,
    val fecha: String,
    var leida: Boolean = false,
)

class Notifications(private val server: StubServer) {
    val all = mutableListOf<Notification>()
    val tokens = HashMap<Int, String>()
    private var nextId = 1

    init {
        server.users.fields += { user, viewer, json ->
            if (viewer?.id == user.id) {
                val own = all.filter { it.userId == user.id }.sortedByDescending { it.id }
                json["unread_notifications"] = own.count { !it.leida }
                json["notifications"] = own.map(::json)
            }
        }
        server.feed.actions["leer_notificacion"] = { call -> markRead(call) { it.id == call.int("notificacion_id") } }
        server.feed.actions["marcar_todas_leidas"] = { call -> markRead(call) { true } }
    }

    /** guinos.php register_token (the rest of guinos.php is Interactions'). */
    fun registerToken(call: Call, user: User): MockResponse {
        val token = call.param("token").trim()
        if (token.isEmpty()) return server.json(mapOf("ok" to false, "error" to "Falta el token"), 400)
        tokens[user.id] = token
        return server.json(mapOf("ok" to true))
    }

    /** Nobody is notified of their own actions. */
    fun notify(userId: Int, fromId: Int, tipo: String, mensaje: String, referenciaId: Int = 0) {
        if (userId != fromId) all += Notification(nextId++, userId, tipo, mensaje, fromId, referenciaId, server.now())
    }

    private fun json(notification: Notification): Map<String, Any?> {
        val from = server.users.byId(notification.fromId)
        return linkedMapOf(
            "id" to notification.id,
            "tipo" to notification.tipo,
            "mensaje" to notification.mensaje,
            "leida" to notification.leida,
            "fecha" to notification.fecha,
            "origen_nombre" to from?.nombre.orEmpty(),
            "origen_usuario" to from?.usuario.orEmpty(),
            "origen_foto" to from?.avatar.orEmpty(),
            "referencia_id" to notification.referenciaId,
            "usuario_origen_id" to notification.fromId,
        )
    }

    private fun markRead(call: Call, which: (Notification) -> Boolean): MockResponse {
        val user = call.user ?: return server.unauthorized()
        all.filter { it.userId == user.id && which(it) }.forEach { it.leida = true }
        return server.json(mapOf("ok" to true))
    }
}
