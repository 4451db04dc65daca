/*
 * Group chats of the stand-in backend: groups with their creator and members, and their messages
 * (kept with the private ones in Chats, marked with the group's id). groups.php lists the groups
 * with their last message and unread count for the signed-in user, or one group's members
 * (accion=miembros); grupo_mensajes.php returns a group's messages to its members and
 * grupo_enviar.php stores a member's text message and tells the members. grupo_marcar_vistos.php
 * marks the listed messages of others seen (their authors are told), and pinAction pins a message
 * or reads the pin (chat_grupos.php sf_pin_action=pin|get). perfil_grupo.php lists the group's
 * stories. One group is seeded so a fresh account sees a group to open.
 */
package app.sinfiltro.stubs.server

class Group(
    val id: Int,
    var nombre: String,
    var descripcion: String,
    val creatorId: Int,
    val memberIds: MutableSet<Int>,
    val fecha: String,
    var foto: String? = null,
    val lastReadId: MutableMap<Int, Int> = HashMap(),
    val stories: MutableList<Map<String, Any?>> = mutableListOf(),
)

class Groups(private val server: StubServer) {
    private val pins = HashMap<Int, Int>()

    val groups = mutableListOf(
        Group(1, "Amigos de Sin/Filtro", "Charla libre entre amigos", 1, mutableSetOf(1, 2, 3), "2026-01-18 12:00:00"),
    )

    init {
        server.route("api/v1/groups.php", ::list)
        server.route("chatgrupales/grupo_mensajes.php", ::thread)
        server.route("chatgrupales/grupo_enviar.php", ::send)
        server.route("chatgrupales/perfil_grupo.php", ::profile)
        server.route("chatgrupales/grupo_marcar_vistos.php", ::markSeen)
    }

    fun byId(id: Int) = groups.firstOrNull { it.id == id }

    fun messagesOf(group: Group) = server.chats.messages.filter { it.groupId == group.id }

    private fun memberGroup(call: Call, id: Int): Group? = byId(id)?.takeIf { call.user?.id in it.memberIds }

    private fun list(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        if (call.param("accion") == "miembros") {
            val group = byId(call.int("id")) ?: return@run server.json(mapOf("ok" to false, "message" to "Grupo no encontrado"))
            val members = group.memberIds.mapNotNull { server.users.byId(it) }.map {
                mapOf("id" to it.id, "nombre" to it.nombre, "usuario" to it.usuario, "foto_perfil" to it.avatar, "verified" to it.verified)
            }
            return@run server.json(mapOf("ok" to true, "members_supported" to true, "members" to members))
        }
        val query = call.param("q").trim()
        val items = groups.filter { query.isEmpty() || it.nombre.contains(query, true) }.map { group ->
            val messages = messagesOf(group)
            val readUpTo = group.lastReadId[viewer.id] ?: 0
            mapOf(
                "id" to group.id,
                "nombre" to group.nombre,
                "descripcion" to group.descripcion,
                "creator_id" to group.creatorId,
                "avatar_url" to group.foto,
                "foto" to group.foto,
                "preview" to messages.lastOrNull()?.text.orEmpty(),
                "fecha" to (messages.lastOrNull()?.date ?: group.fecha),
                "members" to group.memberIds.size,
                "members_count" to group.memberIds.size,
                "messages_count" to messages.size,
                "is_member" to (viewer.id in group.memberIds),
                "unread" to if (viewer.id in group.memberIds) messages.count { it.id > readUpTo && it.senderId != viewer.id } else 0,
            )
        }
        server.json(mapOf("ok" to true, "groups" to items))
    }

    private fun thread(call: Call) = run {
        call.user ?: return@run server.unauthorized()
        val group = memberGroup(call, call.int("grupo_id"))
            ?: return@run server.json(mapOf("ok" to false, "error" to "No perteneces a este grupo."))
        val messages = messagesOf(group)
        messages.lastOrNull()?.let { group.lastReadId[call.user.id] = it.id }
        server.json(mapOf("ok" to true, "success" to true, "mensajes" to messages.map(server.chats::messageJson)))
    }

    private fun send(call: Call) = run {
        val sender = call.user ?: return@run server.unauthorized()
        val group = memberGroup(call, call.int("grupo_id"))
            ?: return@run server.json(mapOf("ok" to false, "error" to "No perteneces a este grupo."))
        val text = call.param("mensaje")
        if (text.isBlank()) return@run server.json(mapOf("ok" to false, "error" to "El mensaje está vacío."))
        server.chats.messages += Message(
            server.chats.newMessageId(), sender.id, 0, group.id, text,
            call.param("tipo").ifBlank { "texto" }, call.param("fuente"), server.now(),
        )
        server.realtime.push("group_message", *group.memberIds.toIntArray())
        server.json(mapOf("ok" to true, "message" to "Mensaje enviado"))
    }

    private fun markSeen(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val group = memberGroup(call, call.int("grupo_id"))
            ?: return@run server.json(mapOf("ok" to false, "error" to "No perteneces a este grupo."))
        val ids = call.param("mensaje_ids").split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()
        val seen = messagesOf(group).filter { it.id in ids && it.senderId != viewer.id && !it.seen }
        seen.forEach { it.seen = true }
        if (seen.isNotEmpty()) server.realtime.push("group_update", *seen.map { it.senderId }.distinct().toIntArray())
        server.json(mapOf("ok" to true, "vistos" to seen.size))
    }

    fun pinAction(call: Call) = run {
        call.user ?: return@run server.unauthorized()
        val group = memberGroup(call, call.int("id"))
            ?: return@run server.json(mapOf("ok" to false, "error" to "No perteneces a este grupo."))
        if (call.param("sf_pin_action") == "pin") {
            val message = messagesOf(group).firstOrNull { it.id == call.int("mensaje_id") }
                ?: return@run server.json(mapOf("ok" to false, "error" to "El mensaje no existe."))
            pins[group.id] = message.id
            server.realtime.push("group_update", *group.memberIds.toIntArray())
        }
        server.json(mapOf("ok" to true, "pin" to server.chats.pinJson(messagesOf(group).firstOrNull { it.id == pins[group.id] })))
    }

    private fun profile(call: Call) = run {
        call.user ?: return@run server.unauthorized()
        val group = byId(call.int("id")) ?: return@run server.json(mapOf("ok" to false, "mensaje" to "Grupo no encontrado"))
        server.json(mapOf("ok" to true, "historias" to group.stories))
    }
}
