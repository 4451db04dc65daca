/*
 * Private messages of the stand-in backend; a conversation is named by the other user's id.
 * chats.php lists the signed-in user's conversations (last message, unread count), chat.php
 * returns one conversation and marks the peer's messages seen, and chat/enviar.php stores a text
 * message and tells both users through the realtime socket. messageJson is the message shape that
 * group threads share. chat/index.php acts on one conversation from the chat list: marcar_leido
 * marks the peer's messages seen, eliminar_chat deletes the chat and its history for the signed-in
 * user alone (the peer keeps theirs, and newer messages show again).
 */
package app.sinfiltro.stubs.server

class Message(
    val id: Int,
    val senderId: Int,
    val receiverId: Int,
    val groupId: Int,
    val text: String,
    val type: String,
    val font: String,
    val date: String,
    var seen: Boolean = false,
)

class Chats(private val server: StubServer) {
    val messages = mutableListOf<Message>()
    private var nextId = 1

    /** Per (user, peer), the last message id of the history the user deleted. */
    private val deletedUpTo = HashMap<Pair<Int, Int>, Int>()

    init {
        server.route("api/v1/chats.php", ::list)
        server.route("chat.php", ::thread)
        server.route("chat/enviar.php", ::send)
        server.route("chat/index.php", ::chatAction)
    }

    fun newMessageId() = nextId++

    fun messageJson(message: Message): Map<String, Any?> {
        val sender = server.users.byId(message.senderId)
        return linkedMapOf(
            "id" to message.id,
            "emisor_id" to message.senderId,
            "receptor_id" to message.receiverId,
            "usuario_id" to message.senderId,
            "nombre" to sender?.nombre.orEmpty(),
            "usuario" to sender?.usuario.orEmpty(),
            "foto_perfil" to sender?.avatar,
            "verified" to (sender?.verified ?: false),
            "mensaje" to message.text,
            "tipo_mensaje" to "normal",
            "tipo" to message.type,
            "fuente" to message.font,
            "fecha" to message.date,
            "visto" to if (message.seen) 1 else 0,
            "entregado" to 1,
        )
    }

    /** The private messages between the two users, as the viewer sees them. */
    private fun between(viewer: Int, peer: Int) = messages.filter {
        it.groupId == 0 && it.id > (deletedUpTo[viewer to peer] ?: 0) &&
            ((it.senderId == viewer && it.receiverId == peer) || (it.senderId == peer && it.receiverId == viewer))
    }

    private fun list(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val query = call.param("q").trim()
        val peers = messages.filter { it.groupId == 0 && (it.senderId == viewer.id || it.receiverId == viewer.id) }
            .map { if (it.senderId == viewer.id) it.receiverId else it.senderId }
            .distinct()
            .mapNotNull { server.users.byId(it) }
            .filter { query.isEmpty() || it.nombre.contains(query, true) || it.usuario.contains(query, true) }
        val chats = peers.mapNotNull { peer ->
            val thread = between(viewer.id, peer.id)
            val last = thread.lastOrNull() ?: return@mapNotNull null
            mapOf(
                "id" to peer.id,
                "nombre" to peer.nombre,
                "usuario" to peer.usuario,
                "avatar_url" to peer.avatar,
                "foto_perfil" to peer.avatar,
                "preview" to last.text,
                "fecha" to last.date,
                "unread" to thread.count { it.senderId == peer.id && !it.seen },
                "last_sender_id" to last.senderId,
                "verified" to peer.verified,
                "message_count" to thread.size,
            ) to last.id
        }.sortedByDescending { it.second }.map { it.first }
        server.json(mapOf("ok" to true, "chats" to chats))
    }

    private fun thread(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val peerId = call.int("usuario")
        val thread = between(viewer.id, peerId)
        if (call.param("marcar_leido") == "1") thread.filter { it.senderId == peerId }.forEach { it.seen = true }
        server.json(mapOf("ok" to true, "success" to true, "mensajes" to thread.map(::messageJson)))
    }

    private fun send(call: Call) = run {
        val sender = call.user ?: return@run server.unauthorized()
        val receiver = server.users.byId(call.int("receptor_id"))
            ?: return@run server.json(mapOf("ok" to false, "error" to "El usuario no existe."))
        val text = call.param("mensaje")
        if (text.isBlank()) return@run server.json(mapOf("ok" to false, "error" to "El mensaje está vacío."))
        messages += Message(newMessageId(), sender.id, receiver.id, 0, text, "texto", call.param("fuente"), server.now())
        server.realtime.push("private_message", sender.id, receiver.id)
        server.json(mapOf("ok" to true, "message" to "Mensaje enviado"))
    }

    private fun chatAction(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val peerId = call.int("usuario_id")
        val thread = between(viewer.id, peerId)
        if (thread.isEmpty()) return@run server.json(mapOf("ok" to false, "error" to "Chat no encontrado."))
        when (call.param("accion")) {
            "marcar_leido" -> {
                thread.filter { it.senderId == peerId }.forEach { it.seen = true }
                server.realtime.push("private_update", viewer.id, peerId)
            }
            "eliminar_chat" -> {
                deletedUpTo[viewer.id to peerId] = thread.last().id
                server.realtime.push("private_update", viewer.id)
            }
            else -> return@run server.json(mapOf("ok" to false, "error" to "Acción no válida"))
        }
        server.json(mapOf("ok" to true))
    }
}
