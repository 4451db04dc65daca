/*
 * Private messages of the stand-in backend; a conversation is named by the other user's id.
 * chats.php lists the signed-in user's conversations (last message, unread count), chat.php
 * returns one conversation with the peer's activity ("enviando" for a short while after they set
 * it) and marks the peer's messages seen, and chat/enviar.php stores a text message, or a file
 * sent as multipart (typed by its content type, opening once if asked, its mime in the message's
 * JSON): a voice note is an audio part, tipo_mensaje voz_privada makes it private, vista_una_vez=1
 * one-time, tipo_mensaje sticker a sticker. chat.php also
 * takes the user's activity (accion=estado_actividad) and pins a message or reads the pin
 * (fijar_mensaje_chat, obtener_fijado_chat). Every write tells the users concerned through the
 * realtime socket. chat/index.php acts on one conversation from the chat list: marcar_leido
 * marks the peer's messages seen, eliminar_chat deletes the chat and its history for the signed-in
 * user alone (the peer keeps theirs, and newer messages show again). presencia.php takes a user's
 * ping and answers which of the asked ids pinged in the last minute; vip-corona-status.php lists
 * the VIP users (one seeded). messageJson is the message shape that group threads share, pinJson
 * the pinned-message shape. A message keeps its chat mode (modo_chat, e.g. "secreto"), whether it
 * opens once, and the message it replies to. ChatActions joins through the hooks: the other
 * chat.php POST actions, messages hidden from a viewer, and fields it adds to a message or thread.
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
    var file: String? = null,
    var mode: String = "normal",
    var once: Boolean = false,
    var replyId: Int = 0,
)

class Chats(private val server: StubServer) {
    val messages: MutableList<Message> = java.util.concurrent.CopyOnWriteArrayList()
    private var nextId = 1
    val vipIds = mutableSetOf(3)
    private val activity = HashMap<Pair<Int, Int>, Pair<String, Long>>()
    private val pins = HashMap<Set<Int>, Int>()
    private val lastPing = HashMap<Int, Long>()

    /** Per (user, peer), the last message id of the history the user deleted. */
    private val deletedUpTo = HashMap<Pair<Int, Int>, Int>()

    /** chat.php POST actions of other areas by accion; hidden(viewer, message); fields added to a message or a thread. */
    val actions = HashMap<String, (Call) -> okhttp3.mockwebserver.MockResponse>()
    val hidden = mutableListOf<(viewer: Int, message: Message) -> Boolean>()
    val messageFields = mutableListOf<(viewer: Int, message: Message, json: MutableMap<String, Any?>) -> Unit>()
    val threadFields = mutableListOf<(viewer: Int, peer: Int, json: MutableMap<String, Any?>) -> Unit>()

    init {
        server.route("api/v1/chats.php", ::list)
        server.route("chat.php", ::thread)
        server.route("chat/enviar.php", ::send)
        server.route("chat/index.php", ::chatAction)
        server.route("presencia.php", ::presence)
        server.route("includes/vip-corona-status.php") { server.json(mapOf("vip_ids" to vipIds.sorted())) }
    }

    fun newMessageId() = nextId++

    /** A message's type by its uploaded file's content type. */
    fun fileType(upload: Upload) = when (upload.contentType.substringBefore('/')) {
        "image" -> "imagen"
        "video" -> "video"
        "audio" -> "audio"
        else -> "archivo"
    }

    fun messageJson(message: Message, viewer: Int = 0): Map<String, Any?> {
        val sender = server.users.byId(message.senderId)
        val quoted = messages.firstOrNull { it.id == message.replyId }
        return linkedMapOf<String, Any?>(
            "id" to message.id,
            "emisor_id" to message.senderId,
            "receptor_id" to message.receiverId,
            "usuario_id" to message.senderId,
            "nombre" to sender?.nombre.orEmpty(),
            "usuario" to sender?.usuario.orEmpty(),
            "foto_perfil" to sender?.avatar,
            "verified" to (sender?.verified ?: false),
            "mensaje" to message.text,
            "tipo_mensaje" to message.mode,
            "tipo" to message.type,
            "fuente" to message.font,
            "archivo" to message.file,
            "mime" to message.file?.let { server.media.contentType(it) },
            "fecha" to message.date,
            "visto" to if (message.seen) 1 else 0,
            "entregado" to 1,
            "ver_una_vez" to if (message.once) 1 else 0,
            "respuesta_id" to quoted?.id,
            "respondido_texto" to quoted?.text,
            "respondido_nombre" to quoted?.let { server.users.byId(it.senderId)?.nombre },
        ).also { json -> messageFields.forEach { it(viewer, message, json) } }
    }

    /** The private messages between the two users, as the viewer sees them. */
    private fun between(viewer: Int, peer: Int) = messages.filter {
        it.groupId == 0 && it.id > (deletedUpTo[viewer to peer] ?: 0) &&
            ((it.senderId == viewer && it.receiverId == peer) || (it.senderId == peer && it.receiverId == viewer)) &&
            hidden.none { hide -> hide(viewer, it) }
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

    fun pinJson(message: Message?) = message?.let {
        mapOf("mensaje_id" to it.id, "resumen" to it.text.ifBlank { "Archivo adjunto" }.take(80), "tipo" to it.type, "archivo" to it.file, "emisor_id" to it.senderId)
    }

    internal fun thread(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val peerId = call.int("usuario")
        val thread = between(viewer.id, peerId)
        actions[call.param("accion")]?.let { return@run it(call) }
        when (call.param("accion")) {
            "estado_actividad" -> {
                activity[viewer.id to peerId] = call.param("estado_actividad") to System.currentTimeMillis()
                server.realtime.push("private_update", peerId)
                return@run server.json(mapOf("ok" to true))
            }
            "fijar_mensaje_chat" -> {
                val message = thread.firstOrNull { it.id == call.int("mensaje_id") }
                    ?: return@run server.json(mapOf("ok" to false, "error" to "El mensaje no existe."))
                pins[setOf(viewer.id, peerId)] = message.id
                server.realtime.push("private_update", viewer.id, peerId)
                return@run server.json(mapOf("ok" to true, "pin" to pinJson(message)))
            }
            "obtener_fijado_chat" ->
                return@run server.json(mapOf("ok" to true, "pin" to pinJson(thread.firstOrNull { it.id == pins[setOf(viewer.id, peerId)] })))
        }
        val unseen = thread.filter { it.senderId == peerId && !it.seen }
        if (call.param("marcar_leido") == "1" && unseen.isNotEmpty()) {
            unseen.forEach { it.seen = true }
            server.realtime.push("private_update", peerId)
        }
        val (state, since) = activity[peerId to viewer.id] ?: ("" to 0L)
        server.json(mutableMapOf<String, Any?>(
            "ok" to true, "success" to true, "mensajes" to thread.map { messageJson(it, viewer.id) },
            "estado_actividad" to if (System.currentTimeMillis() - since < 15_000) state else "",
        ).also { json -> threadFields.forEach { it(viewer.id, peerId, json) } })
    }

    private fun presence(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        if (call.param("accion") == "ping") lastPing[viewer.id] = System.currentTimeMillis()
        val ids = call.param("ids").split(',').mapNotNull { it.trim().toIntOrNull() }
        server.json(mapOf("ok" to true, "online_ids" to ids.filter { System.currentTimeMillis() - (lastPing[it] ?: 0L) < 60_000 }))
    }

    private fun send(call: Call) = run {
        val sender = call.user ?: return@run server.unauthorized()
        val receiver = server.users.byId(call.int("receptor_id"))
            ?: return@run server.json(mapOf("ok" to false, "error" to "El usuario no existe."))
        val text = call.param("mensaje")
        // A multipart send carries its file (photo, video, voice note or any file) and may open once.
        val upload = call.files["archivo"]
        if (text.isBlank() && upload == null) return@run server.json(mapOf("ok" to false, "error" to "El mensaje está vacío."))
        if (upload != null && upload.bytes.isEmpty()) return@run server.json(mapOf("ok" to false, "error" to "El archivo está vacío."))
        // A sticker (tipo_mensaje sticker) keeps that type, whatever its picture's content type.
        val type = if (upload != null && call.param("tipo_mensaje") == "sticker") "sticker" else upload?.let(::fileType) ?: "texto"
        messages += Message(
            newMessageId(), sender.id, receiver.id, 0, text, type, call.param("fuente"), server.now(),
            file = upload?.let { server.media.put("chat", it) },
            // A voice note keeps its tipo_mensaje (voz_privada or normal); the rest their chat mode.
            mode = (if (type == "audio") call.param("tipo_mensaje") else call.param("modo_chat")).ifBlank { "normal" },
            once = upload != null && (call.param("vista_una_vez") == "1" || call.param("tipo_mensaje").startsWith("ver_una_vez")),
            replyId = call.int("respuesta_id"),
        )
        server.realtime.push("private_message", sender.id, receiver.id)
        server.notifications.notify(receiver.id, sender.id, "mensaje", "${sender.nombre} te envió un mensaje.")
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
