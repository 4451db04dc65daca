/*
 * The group chat's extras in the stand-in backend. chat_grupos.php (its accion and pv_action
 * operations, handed on by WebPages, which serves the page itself with the page config block):
 * the background everyone sees (get, multipart save, reset, blur) and the arcade theme (get,
 * save), both changed only by the group's creator with the group's csrf token; proposals to talk
 * privately (send to a member, the receiver's poll, accept or reject). actividad_grupo.php takes a
 * member's heartbeat (with an optional activity) or their leave, and answers the member and online
 * counts and the others' activities. grupo_reaccion.php toggles a member's emoji on a message,
 * grupo_like.php their like (grupo_social.php reads a message's likes back), and chat_reaccion_monedas_sin.php reads a message's SIN-coin info or
 * moves coins from the member's balance to the author's. grupo_vaciar.php lets the creator empty
 * the chat (a group's report goes to Interactions' report.php). social() adds a message's reactions, likes and coins
 * to the message shape of the group thread.
 */
package app.sinfiltro.stubs.server

class Proposal(val id: Int, val groupId: Int, val fromId: Int, val toId: Int, val text: String, var estado: String = "pendiente")

class GroupLook(var fondo: String = "", var blurPct: Int = 0, var tema: String = "normal")

class GroupChat(private val server: StubServer) {
    val looks = HashMap<Int, GroupLook>()
    /** Per (group, user): the last heartbeat's activity and time. */
    val presence = HashMap<Pair<Int, Int>, Pair<String, Long>>()
    val proposals = mutableListOf<Proposal>()
    val reactions = HashMap<Int, MutableMap<Int, String>>()
    val likes = HashMap<Int, MutableSet<Int>>()
    val coins = HashMap<Int, Int>()

    init {
        server.route("chatgrupales/actividad_grupo.php", ::activity)
        server.route("chatgrupales/grupo_reaccion.php", ::react)
        server.route("chatgrupales/grupo_like.php", ::like)
        server.route("chatgrupales/grupo_social.php", ::socialState)
        server.route("chatgrupales/chat_reaccion_monedas_sin.php", ::sinReaction)
        server.route("chatgrupales/grupo_vaciar.php", ::empty)
    }

    private fun look(group: Group) = looks.getOrPut(group.id) { GroupLook() }

    /** The page config block of the group's chat page, as the app reads it. */
    fun configScript(group: Group, user: User): String {
        val creator = group.creatorId == user.id
        val config = mapOf(
            "tema_inicial" to look(group).tema, "csrf_tema" to group.csrf, "puede_cambiar_tema" to creator,
            "csrf_fondo" to group.csrf, "puede_cambiar_fondo" to creator, "fondo_archivo" to look(group).fondo, "fondo_blur_pct" to look(group).blurPct,
        )
        return "<script id=\"sf-group-page-config\" type=\"application/json\">${server.gson.toJson(config)}</script>"
    }

    fun social(message: Message, viewerId: Int): Map<String, Any?> {
        val byUser = reactions[message.id].orEmpty()
        val liked = viewerId in likes[message.id].orEmpty()
        return mapOf(
            "likes" to likes[message.id].orEmpty().size, "liked" to liked,
            "reacciones" to byUser.values.distinct().map { emoji ->
                mapOf("emoji" to emoji, "total" to byUser.values.count { it == emoji }, "usuario_reacciono" to (byUser[viewerId] == emoji))
            },
            "sin_total" to (coins[message.id] ?: 0),
        )
    }

    private fun member(call: Call, id: Int): Group? = server.groups.byId(id)?.takeIf { call.user?.id in it.memberIds }

    private fun notMember() = server.json(mapOf("ok" to false, "error" to "No perteneces a este grupo."))

    /** chat_grupos.php?id=G with accion or pv_action. */
    fun pageAction(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val group = member(call, call.int("id")) ?: return@run notMember()
        val look = look(group)
        val accion = call.param("accion")
        if (accion.startsWith("guardar") || accion.startsWith("restablecer")) {
            if (group.creatorId != viewer.id) return@run server.json(mapOf("ok" to false, "error" to "Solo el fundador puede cambiar el fondo y el tema del grupo."))
            if (call.param("csrf") != group.csrf) return@run server.json(mapOf("ok" to false, "error" to "La sesión caducó; vuelve a abrir el chat."))
        }
        when (accion) {
            "obtener_fondo_chat_grupo" -> return@run server.json(mapOf("ok" to true, "archivo" to look.fondo, "blur_pct" to look.blurPct))
            "guardar_fondo_chat_grupo" -> {
                val file = call.files["fondo_chat"] ?: return@run server.json(mapOf("ok" to false, "error" to "Elige una imagen."))
                look.fondo = server.media.put("chat_grupos", file)
            }
            "restablecer_fondo_chat_grupo" -> { look.fondo = ""; look.blurPct = 0 }
            "guardar_blur_fondo_chat_grupo" -> look.blurPct = call.int("blur_pct").coerceIn(0, 100)
            "obtener_tema_fondo" -> return@run server.json(mapOf("ok" to true, "tema" to look.tema))
            "guardar_tema_fondo" -> look.tema = call.param("tema")
        }
        if (accion.isNotBlank()) {
            server.realtime.push("group_update", *group.memberIds.toIntArray())
            return@run server.json(mapOf("ok" to true, "archivo" to look.fondo, "blur_pct" to look.blurPct, "tema" to look.tema))
        }
        when (call.param("pv_action")) {
            "send" -> {
                val to = call.int("receptor_id")
                if (to !in group.memberIds || to == viewer.id) return@run server.json(mapOf("ok" to false, "error" to "Elige a otro miembro del grupo."))
                proposals += Proposal(proposals.size + 1, group.id, viewer.id, to, call.param("mensaje"))
                server.json(mapOf("ok" to true, "message" to "Propuesta enviada a ${server.users.byId(to)?.nombre}."))
            }
            "poll" -> server.json(mapOf("ok" to true, "propuestas" to proposals.filter { it.groupId == group.id && it.toId == viewer.id && it.estado == "pendiente" }.map {
                mapOf("id" to it.id, "emisor_id" to it.fromId, "emisor_nombre" to server.users.byId(it.fromId)?.nombre.orEmpty(), "mensaje" to it.text)
            }))
            "respond" -> {
                val proposal = proposals.firstOrNull { it.id == call.int("propuesta_id") && it.toId == viewer.id && it.estado == "pendiente" }
                    ?: return@run server.json(mapOf("ok" to false, "error" to "La propuesta ya no está pendiente."))
                val answer = call.param("respuesta")
                if (answer != "aceptada" && answer != "rechazada") return@run server.json(mapOf("ok" to false, "error" to "Respuesta no válida."))
                proposal.estado = answer
                server.json(mapOf("ok" to true, "usuario_id" to proposal.fromId))
            }
            else -> server.json(mapOf("ok" to false, "error" to "Acción no válida"))
        }
    }

    private fun activity(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        // Leaving counts also for one who just left the group itself.
        if (call.param("accion") == "salir") {
            presence.remove(call.int("grupo_id") to viewer.id)
            return@run server.json(mapOf("ok" to true))
        }
        val group = member(call, call.int("grupo_id")) ?: return@run notMember()
        presence[group.id to viewer.id] = call.param("actividad") to System.currentTimeMillis()
        val online = group.memberIds.filter { id -> presence[group.id to id]?.let { System.currentTimeMillis() - it.second < 60_000 } == true }
        server.json(mapOf(
            "ok" to true, "miembros" to group.memberIds.size, "online" to online.size,
            "actividades" to online.map { id -> mapOf("usuario_id" to id, "nombre" to server.users.byId(id)?.nombre.orEmpty(), "actividad" to presence[group.id to id]!!.first) },
        ))
    }

    private fun groupMessage(call: Call): Pair<Group, Message>? {
        val group = member(call, call.int("grupo_id")) ?: return null
        return server.groups.messagesOf(group).firstOrNull { it.id == call.int("mensaje_id") }?.let { group to it }
    }

    private fun react(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val (group, message) = groupMessage(call) ?: return@run server.json(mapOf("ok" to false, "error" to "El mensaje no existe."))
        val byUser = reactions.getOrPut(message.id) { HashMap() }
        // The same emoji again takes the reaction back.
        if (byUser[viewer.id] == call.param("emoji")) byUser.remove(viewer.id) else byUser[viewer.id] = call.param("emoji")
        server.realtime.push("group_update", *group.memberIds.toIntArray())
        server.json(mapOf("ok" to true))
    }

    private fun like(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val (group, message) = groupMessage(call) ?: return@run server.json(mapOf("ok" to false, "error" to "El mensaje no existe."))
        val likers = likes.getOrPut(message.id) { HashSet() }
        if (!likers.remove(viewer.id)) likers += viewer.id
        server.realtime.push("group_update", *group.memberIds.toIntArray())
        server.json(mapOf("ok" to true))
    }

    private fun socialState(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val (_, message) = groupMessage(call) ?: return@run server.json(mapOf("ok" to false, "error" to "El mensaje no existe."))
        server.json(mapOf("ok" to true) + social(message, viewer.id))
    }

    private fun sinReaction(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val (group, message) = groupMessage(call) ?: return@run server.json(mapOf("ok" to false, "error" to "El mensaje no existe."))
        val author = server.users.byId(message.senderId)
        if (call.param("accion") != "transferir") return@run server.json(mapOf(
            "ok" to true, "saldo_usuario" to viewer.sicBalance, "total_monedas" to (coins[message.id] ?: 0),
            "autor_nombre" to author?.nombre.orEmpty(), "autor_usuario" to author?.usuario.orEmpty(), "es_propio" to (message.senderId == viewer.id),
        ))
        val amount = call.int("cantidad")
        val refusal = when {
            message.senderId == viewer.id -> "No puedes enviar monedas SIN a tu propio mensaje."
            amount < 1 -> "Indica una cantidad válida."
            amount > viewer.sicBalance -> "Saldo insuficiente: tienes ${viewer.sicBalance} monedas SIN."
            else -> null
        }
        if (refusal != null) return@run server.json(mapOf("ok" to false, "error" to refusal))
        viewer.sicBalance -= amount
        author?.let { it.sicBalance += amount }
        coins[message.id] = (coins[message.id] ?: 0) + amount
        server.realtime.push("group_update", *group.memberIds.toIntArray())
        server.json(mapOf("ok" to true, "nuevo_saldo" to viewer.sicBalance, "total_monedas_mensaje" to coins[message.id]))
    }

    private fun empty(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val group = member(call, call.int("grupo_id")) ?: return@run notMember()
        if (group.creatorId != viewer.id) return@run server.json(mapOf("ok" to false, "error" to "Solo el fundador puede vaciar el chat."))
        server.chats.messages.removeAll { it.groupId == group.id }
        server.realtime.push("group_update", *group.memberIds.toIntArray())
        server.json(mapOf("ok" to true, "message" to "Chat vaciado"))
    }
}
