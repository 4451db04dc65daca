/*
 * Message actions and private-chat controls of the stand-in backend. chat.php POST actions (joined
 * through Chats' hooks): eliminar_mensaje hides a message from the user (para_mi) or deletes it for
 * both (para_ambos) when the chat's elimination mode allows it at once (sin_democracia, or the
 * user's own message in normal mode), else it leaves a deletion request for the peer (pendiente);
 * responder_solicitud_eliminacion answers such a request, ignorar_mensaje hides a peer's message,
 * responder_solicitud_chat answers a chat request (a peer who wrote first to a user who never
 * answered), cambiar_modo_eliminacion sets the chat's elimination mode (nuevo_modo) and
 * eliminar_chat_ambos deletes the whole history for both. chat/confidencial.php activates the
 * confidential mode with a word (texts after it read hidden until the viewer sends the word; a new
 * activation locks again) and tells whether the viewer unlocked it. chat/revelar.php gives a secret
 * message's text once and deletes it; chat/consumir.php and grupo_ver_una_vez.php open a view-once
 * message once per viewer (a one-time voice note keeps its file for the player until it is
 * reported played through them). eliminar_mensaje.php deletes a group message (its author or the group's
 * creator). compartir_masivo.php lists the recipients a user may forward to and copies a message
 * into each one's thread. scheduled-outings.php posts an outing's invitation in the private chat.
 */
package app.sinfiltro.stubs.server

import com.google.gson.JsonParser

class ChatActions(private val server: StubServer) {
    class DeletionRequest(val id: Int, val messageId: Int, val fromId: Int, val toId: Int, var estado: String = "pendiente", val fecha: String)
    class Confidential(val word: String, val since: Int)

    private val chats = server.chats
    private val hiddenFor = HashSet<Pair<Int, Int>>()
    val consumed = HashSet<Pair<Int, Int>>()
    val deletionRequests = mutableListOf<DeletionRequest>()
    val modes = HashMap<Set<Int>, String>()
    private val chatAnswers = HashMap<Pair<Int, Int>, String>()
    val confidential = HashMap<Set<Int>, Confidential>()
    private var nextRequestId = 1

    init {
        chats.actions["eliminar_mensaje"] = ::deleteMessage
        chats.actions["responder_solicitud_eliminacion"] = ::answerDeletion
        chats.actions["ignorar_mensaje"] = { call -> peerMessage(call) { viewer, message -> hiddenFor += viewer to message.id } }
        chats.actions["responder_solicitud_chat"] = ::answerChatRequest
        chats.actions["cambiar_modo_eliminacion"] = ::setMode
        chats.actions["eliminar_chat_ambos"] = ::deleteChat
        chats.hidden += { viewer, message -> (viewer to message.id) in hiddenFor }
        chats.messageFields += ::hideFromViewer
        chats.threadFields += ::threadState
        server.route("chat/confidencial.php", ::confidentialMode)
        server.route("chat/revelar.php", ::reveal)
        server.route("chat/consumir.php") { call -> consumeOnce(call, 0) }
        server.route("chatgrupales/grupo_ver_una_vez.php") { call -> consumeOnce(call, call.int("grupo_id")) }
        server.route("chatgrupales/eliminar_mensaje.php", ::deleteGroupMessage)
        server.route("compartir_masivo.php", ::share)
        server.route("api/v1/scheduled-outings.php", ::scheduleOuting)
    }

    private fun ok(message: String? = null, vararg extra: Pair<String, Any?>) = server.json(mapOf("ok" to true, "success" to true, "message" to message, *extra))
    private fun refuse(error: String) = server.json(mapOf("ok" to false, "success" to false, "error" to error))
    private fun pair(a: Int, b: Int) = setOf(a, b)
    private fun privateOf(message: Message) = pair(message.senderId, message.receiverId)

    /** A message of the private chat between the signed-in user and chat.php's usuario. */
    private fun threadMessage(call: Call, viewer: Int) = chats.messages.firstOrNull {
        it.id == call.int("mensaje_id") && it.groupId == 0 && privateOf(it) == pair(viewer, call.int("usuario")) && (viewer to it.id) !in hiddenFor
    }

    private fun peerMessage(call: Call, act: (Int, Message) -> Unit) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val message = threadMessage(call, viewer.id)?.takeIf { it.senderId != viewer.id } ?: return@run refuse("El mensaje no existe.")
        act(viewer.id, message)
        ok()
    }

    private fun removeForBoth(message: Message) {
        chats.messages.remove(message)
        server.realtime.push("private_update", message.senderId, message.receiverId)
    }

    private fun deleteMessage(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val message = threadMessage(call, viewer.id) ?: return@run refuse("El mensaje no existe.")
        if (call.param("destino") != "para_ambos") {
            hiddenFor += viewer.id to message.id
            return@run ok("Mensaje eliminado.")
        }
        val mode = modes[privateOf(message)] ?: "normal"
        if (mode == "sin_democracia" || (mode == "normal" && message.senderId == viewer.id)) {
            removeForBoth(message)
            return@run ok("Mensaje eliminado para ambos.", "eliminado" to "ambos")
        }
        val peer = call.int("usuario")
        if (deletionRequests.none { it.messageId == message.id && it.estado == "pendiente" }) {
            deletionRequests += DeletionRequest(nextRequestId++, message.id, viewer.id, peer, fecha = server.now())
        }
        server.realtime.push("private_update", viewer.id, peer)
        ok("Solicitud enviada al otro usuario.", "pendiente" to true)
    }

    private fun answerDeletion(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val request = deletionRequests.firstOrNull { it.id == call.int("solicitud_id") && it.toId == viewer.id && it.estado == "pendiente" }
            ?: return@run refuse("La solicitud ya no está pendiente.")
        request.estado = if (call.param("respuesta") == "aceptar") "aceptada" else "rechazada"
        val message = chats.messages.firstOrNull { it.id == request.messageId }
        if (request.estado == "aceptada" && message != null) removeForBoth(message)
        else server.realtime.push("private_update", request.fromId, request.toId)
        ok()
    }

    private fun answerChatRequest(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val peer = call.int("usuario")
        if (!requestPending(peer, viewer.id)) return@run refuse("No hay solicitud de chat pendiente.")
        chatAnswers[peer to viewer.id] = if (call.param("decision") == "aceptar") "aceptada" else "rechazada"
        server.realtime.push("private_update", viewer.id, peer)
        ok()
    }

    /** The sender wrote first to a receiver who never wrote back nor answered. */
    private fun requestPending(sender: Int, receiver: Int): Boolean {
        val thread = chats.messages.filter { it.groupId == 0 && privateOf(it) == pair(sender, receiver) }
        return thread.firstOrNull()?.senderId == sender && thread.none { it.senderId == receiver } && (sender to receiver) !in chatAnswers
    }

    private fun setMode(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val mode = call.param("nuevo_modo")
        if (mode !in setOf("normal", "democracia", "sin_democracia")) return@run refuse("Modo no válido.")
        modes[pair(viewer.id, call.int("usuario"))] = mode
        server.realtime.push("private_update", viewer.id, call.int("usuario"))
        ok("Modo de eliminación: ${mode.replace('_', ' ')}.")
    }

    private fun deleteChat(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val peer = call.int("usuario")
        if (!chats.messages.removeAll { it.groupId == 0 && privateOf(it) == pair(viewer.id, peer) }) return@run refuse("Chat no encontrado.")
        server.realtime.push("private_update", viewer.id, peer)
        ok("Chat eliminado para ambos.")
    }

    private fun unlocked(viewer: Int, peer: Int): Boolean {
        val mode = confidential[pair(viewer, peer)] ?: return true
        return chats.messages.any {
            it.groupId == 0 && it.id > mode.since && it.senderId == viewer && it.receiverId == peer && it.text.trim().equals(mode.word, true)
        }
    }

    private fun hideFromViewer(viewer: Int, message: Message, json: MutableMap<String, Any?>) {
        if (viewer == message.senderId) return
        if (message.mode == "secreto") json["mensaje"] = ""
        if (message.once && (message.type != "audio" || (viewer to message.id) in consumed)) {
            json["archivo"] = null
            if (message.type == "texto") json["mensaje"] = ""
            json["vistas"] = consumed.count { it.second == message.id }
        }
        val mode = if (message.groupId == 0) confidential[privateOf(message)] else null
        if (mode != null && message.id > mode.since && !unlocked(viewer, message.senderId)) json["mensaje"] = "••••••"
    }

    private fun threadState(viewer: Int, peer: Int, json: MutableMap<String, Any?>) {
        val requests = deletionRequests.filter { it.estado == "pendiente" && pair(it.fromId, it.toId) == pair(viewer, peer) }.map {
            it to mapOf("id" to it.id, "solicitud_id" to it.id, "mensaje_id" to it.messageId, "solicitante_id" to it.fromId,
                "receptor_id" to it.toId, "estado" to it.estado, "fecha_solicitud" to it.fecha)
        }
        val mode = confidential[pair(viewer, peer)]
        json += mapOf(
            "modo_eliminacion" to (modes[pair(viewer, peer)] ?: "normal"),
            "solicitudes_recibidas" to requests.filter { it.first.toId == viewer }.map { it.second },
            "solicitudes_enviadas" to requests.filter { it.first.fromId == viewer }.map { it.second },
            "solicitud_chat_recibida" to requestPending(peer, viewer),
            "solicitud_chat_enviada" to requestPending(viewer, peer),
            "confidencial_activo" to (mode != null),
            "confidencial_desbloqueado" to unlocked(viewer, peer),
        )
    }

    private fun confidentialMode(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val peer = call.int("usuario")
        if (call.param("accion") == "comprobar") return@run server.json(mapOf("ok" to true, "desbloqueado" to unlocked(viewer.id, peer)))
        val word = call.param("palabra").trim()
        if (word.isEmpty()) return@run refuse("Escribe una palabra.")
        confidential[pair(viewer.id, peer)] = Confidential(word, chats.messages.maxOfOrNull { it.id } ?: 0)
        server.realtime.push("private_update", viewer.id, peer)
        server.json(mapOf("ok" to true, "palabra" to word))
    }

    private fun reveal(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val message = chats.messages.firstOrNull { it.id == call.int("mensaje_id") && it.mode == "secreto" && it.receiverId == viewer.id }
            ?: return@run refuse("Este mensaje ya no está disponible.")
        chats.messages.remove(message)
        server.realtime.push("private_update", message.senderId)
        server.json(mapOf("ok" to true, "mensaje" to message.text))
    }

    private fun consumeOnce(call: Call, groupId: Int) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val message = chats.messages.firstOrNull {
            it.id == call.int("mensaje_id") && it.once && it.groupId == groupId && it.senderId != viewer.id &&
                (if (groupId == 0) it.receiverId == viewer.id else viewer.id in (server.groups.byId(groupId)?.memberIds ?: emptySet<Int>()))
        }
        if (message == null || !consumed.add(viewer.id to message.id)) return@run server.json(mapOf("ok" to false))
        server.json(mapOf("ok" to true, "tipo" to message.type, "mensaje" to message.text, "archivo" to message.file))
    }

    private fun deleteGroupMessage(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val group = server.groups.byId(call.int("grupo_id"))?.takeIf { viewer.id in it.memberIds } ?: return@run refuse("No perteneces a este grupo.")
        val message = chats.messages.firstOrNull { it.id == call.int("mensaje_id") && it.groupId == group.id } ?: return@run refuse("El mensaje no existe.")
        if (message.senderId != viewer.id && group.creatorId != viewer.id) return@run refuse("Solo puedes eliminar tus mensajes.")
        chats.messages.remove(message)
        server.realtime.push("group_update", *group.memberIds.toIntArray())
        ok("Mensaje eliminado.")
    }

    private fun share(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val groups = server.groups.groups.filter { viewer.id in it.memberIds }
        if (call.param("accion") == "destinatarios") {
            val users = server.users.all.filter { it.id != viewer.id && it.blockedReason == null }
            return@run server.json(mapOf(
                "ok" to true,
                "usuarios" to users.map { mapOf("id" to it.id, "nombre" to it.nombre, "usuario" to it.usuario, "foto_perfil" to it.avatar, "tipo" to "usuario") },
                "grupos" to groups.map { mapOf("id" to it.id, "nombre" to it.nombre, "usuario" to "", "foto_perfil" to it.foto, "tipo" to "grupo") },
            ))
        }
        val source = chats.messages.firstOrNull {
            it.id == call.int("origen_id") &&
                if (call.param("origen_tipo") == "grupo") it.groupId == call.int("origen_grupo_id") && groups.any { g -> g.id == it.groupId }
                else it.groupId == 0 && viewer.id in privateOf(it)
        } ?: return@run refuse("El mensaje no existe.")
        val targets = runCatching { JsonParser.parseString(call.param("destinatarios")).asJsonArray.map { it.asJsonObject } }.getOrDefault(emptyList())
        val results = targets.map { target ->
            val type = target.get("tipo")?.asString.orEmpty()
            val id = target.get("id")?.asInt ?: 0
            val group = groups.firstOrNull { type == "grupo" && it.id == id }
            val user = server.users.byId(id)?.takeIf { type == "usuario" && it.id != viewer.id }
            if (group != null || user != null) {
                chats.messages += Message(chats.newMessageId(), viewer.id, user?.id ?: 0, group?.id ?: 0, source.text, source.type, source.font, server.now(), file = source.file)
                server.realtime.push(if (group != null) "group_message" else "private_message", viewer.id, *(group?.memberIds?.toIntArray() ?: intArrayOf(id)))
            }
            mapOf("tipo" to type, "id" to id, "error" to if (group == null && user == null) "Destinatario no válido." else null)
        }
        val failed = results.filter { it["error"] != null }
        server.json(mapOf(
            "ok" to true, "enviados" to results.size - failed.size, "fallidos" to failed.size,
            "resultados" to results.filter { it["error"] == null }, "errores" to failed,
        ))
    }

    private fun scheduleOuting(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val receiver = server.users.byId(call.int("receptor_id")) ?: return@run server.json(mapOf("ok" to false, "message" to "El usuario no existe."))
        val name = call.param("nombre").trim()
        val date = call.param("fecha")
        val time = call.param("hora")
        if (name.isEmpty() || !date.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) || !time.matches(Regex("\\d{2}:\\d{2}"))) {
            return@run server.json(mapOf("ok" to false, "message" to "Revisa el nombre, la fecha y la hora."))
        }
        val reminder = if (call.int("recordatorio_antes") > 0) " · recordatorio 1 h antes" else ""
        val id = chats.newMessageId()
        chats.messages += Message(id, viewer.id, receiver.id, 0, "Salida: $name · $date $time$reminder", "texto", "", server.now())
        server.realtime.push("private_message", viewer.id, receiver.id)
        server.json(mapOf("ok" to true, "message" to "Salida programada.", "event_id" to id))
    }
}
