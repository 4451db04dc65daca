/*
 * Group chats of the stand-in backend: groups with their creator and members, and their messages
 * (kept with the private ones in Chats, marked with the group's id). groups.php lists the groups
 * (filtered by name with q) with their last message, unread and mention counts for the signed-in
 * user, or one group's members (accion=miembros); grupo_mensajes.php returns a group's messages to
 * its members and grupo_enviar.php stores a member's text (or HTML, tipo=html) message and tells the
 * members; grupo_subir.php stores a member's uploaded file with its caption, a voice note too (tipo
 * audio, or voz_privada for a private one; tipo sticker for a sticker; ver_una_vez=1 one-time).
 * Membership: crear.php creates a group (name, optional photo) with its creator as first member,
 * chatgrupales/index.php marks a group read or deletes it (creator only), salir_grupo.php lets a
 * member leave. The access gate: group_access.php tells a non-member how to enter (open, vip or
 * private) and joins an open group; the group page's form (chat_grupos.php, served by WebPages)
 * debits a VIP group's price from the coin balance or files a join request, and answers HTML with
 * an error card when it refuses; group_requests.php lets the creator list, accept and reject
 * requests. perfil_grupo.php lists, stores and deletes the group's stories, which last 24 hours.
 * grupo_marcar_vistos.php marks the listed messages of others seen (their authors are told), and
 * pinAction pins a message or reads the pin (chat_grupos.php sf_pin_action=pin|get).
 * One group is seeded so a fresh account sees a group to open.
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
    val stories: MutableList<GroupStory> = mutableListOf(),
    // The access gate: a VIP group (price above 0) charges its price once, a private one takes
    // join requests that its creator answers.
    var isPrivate: Boolean = false,
    var vipPrice: Int = 0,
    val paidIds: MutableSet<Int> = HashSet(),
    val requests: MutableList<JoinRequest> = mutableListOf(),
    val csrf: String = java.util.UUID.randomUUID().toString(),
)

class JoinRequest(val id: Int, val userId: Int, val fecha: String, var estado: String = "pendiente")

class GroupStory(val id: Int, val userId: Int, val archivo: String, val tipo: String, val titulo: String, val fecha: String, val createdAt: Long)

class Groups(private val server: StubServer) {
    private val pins = HashMap<Int, Int>()

    val groups = mutableListOf(
        Group(1, "Amigos de Sin/Filtro", "Charla libre entre amigos", 1, mutableSetOf(1, 2, 3), "2026-01-18 12:00:00"),
    )

    init {
        server.route("api/v1/groups.php", ::list)
        server.route("chatgrupales/grupo_mensajes.php", ::thread)
        server.route("chatgrupales/grupo_enviar.php", ::send)
        server.route("chatgrupales/grupo_subir.php", ::upload)
        server.route("chatgrupales/perfil_grupo.php", ::profile)
        server.route("chatgrupales/grupo_marcar_vistos.php", ::markSeen)
        server.route("chatgrupales/crear.php", ::create)
        server.route("chatgrupales/index.php", ::indexAction)
        server.route("chatgrupales/salir_grupo.php", ::leave)
        server.route("api/v1/group_access.php", ::access)
        server.route("api/v1/group_requests.php", ::requests)
    }

    // Ids are never reused, also past groups added straight to the list or removed with messages left.
    private var nextId = 2

    fun newId(): Int = maxOf(nextId, (groups.maxOfOrNull { it.id } ?: 0) + 1, (server.chats.messages.maxOfOrNull { it.groupId } ?: 0) + 1)
        .also { nextId = it + 1 }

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
                "preview" to messages.lastOrNull()?.text.orEmpty(),
                "fecha" to (messages.lastOrNull()?.date ?: group.fecha),
                "members" to group.memberIds.size,
                "is_member" to (viewer.id in group.memberIds),
                "unread" to if (viewer.id in group.memberIds) messages.count { it.id > readUpTo && it.senderId != viewer.id } else 0,
                "mentions" to if (viewer.id in group.memberIds) messages.count { it.id > readUpTo && it.text.contains("@${viewer.usuario}", true) } else 0,
                "private" to group.isPrivate,
                "vip_active" to (group.vipPrice > 0),
                "vip_price" to group.vipPrice,
            )
        }
        server.json(mapOf("ok" to true, "groups" to items))
    }

    private fun thread(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val group = memberGroup(call, call.int("grupo_id"))
            ?: return@run server.json(mapOf("ok" to false, "error" to "No perteneces a este grupo."))
        val messages = messagesOf(group)
        server.json(mapOf("ok" to true, "success" to true, "mensajes" to messages.map { server.chats.messageJson(it, call.user.id) + server.groupChat.social(it, call.user.id) }))
    }

    private fun send(call: Call) = run {
        val sender = call.user ?: return@run server.unauthorized()
        val group = memberGroup(call, call.int("grupo_id"))
            ?: return@run server.json(mapOf("ok" to false, "error" to "No perteneces a este grupo."))
        val text = call.param("mensaje")
        if (text.isBlank()) return@run server.json(mapOf("ok" to false, "error" to "El mensaje está vacío."))
        server.chats.messages += Message(
            server.chats.newMessageId(), sender.id, 0, group.id, text,
            call.param("tipo").ifBlank { "texto" }, call.param("fuente"), server.now(), replyId = call.int("respuesta_id"),
        )
        server.realtime.push("group_message", *group.memberIds.toIntArray())
        server.json(mapOf("ok" to true, "message" to "Mensaje enviado"))
    }

    private fun upload(call: Call) = run {
        val sender = call.user ?: return@run server.unauthorized()
        val group = memberGroup(call, call.int("grupo_id"))
            ?: return@run server.json(mapOf("ok" to false, "error" to "No perteneces a este grupo."))
        val file = call.files["archivo"]?.takeIf { it.bytes.isNotEmpty() }
            ?: return@run server.json(mapOf("ok" to false, "error" to "No se recibió ningún archivo."))
        val voice = call.param("tipo") == "audio" || call.param("tipo") == "voz_privada"
        if (voice && !file.contentType.startsWith("audio/")) return@run server.json(mapOf("ok" to false, "error" to "El archivo no es una nota de voz."))
        server.chats.messages += Message(
            server.chats.newMessageId(), sender.id, 0, group.id, call.param("mensaje"),
            if (call.param("tipo") == "sticker") "sticker" else server.chats.fileType(file), call.param("fuente"),
            server.now(), file = server.media.put("chat_grupos", file), mode = if (call.param("tipo") == "voz_privada") "voz_privada" else "normal",
            once = call.param("ver_una_vez") == "1", replyId = call.int("respuesta_id"),
        )
        server.realtime.push("group_message", *group.memberIds.toIntArray())
        server.json(mapOf("ok" to true, "message" to "Archivo enviado"))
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
        val viewer = call.user ?: return@run server.unauthorized()
        val group = byId(call.int("id")) ?: return@run server.json(mapOf("ok" to false, "mensaje" to "Grupo no encontrado"))
        if (viewer.id !in group.memberIds) return@run server.json(mapOf("ok" to false, "mensaje" to "No perteneces a este grupo."))
        val dayAgo = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
        group.stories.removeAll { it.createdAt < dayAgo }
        when (call.param("accion")) {
            "subir_historia_grupo" -> {
                val file = call.files["archivo"] ?: return@run server.json(mapOf("ok" to false, "mensaje" to "Selecciona una foto o un video."))
                val video = file.contentType.startsWith("video") || file.fileName.substringAfterLast('.').lowercase() in setOf("mp4", "webm", "mov")
                group.stories += GroupStory(
                    (group.stories.maxOfOrNull { it.id } ?: 0) + 1, viewer.id, server.media.put("historias_grupos", file),
                    if (video) "video" else "imagen", call.param("titulo_historia").trim(), server.now(), System.currentTimeMillis(),
                )
                server.json(mapOf("ok" to true, "mensaje" to "Historia publicada"))
            }
            "eliminar_historia_grupo" -> {
                val story = group.stories.firstOrNull { it.id == call.int("historia_id") }
                    ?: return@run server.json(mapOf("ok" to false, "mensaje" to "La historia ya no existe."))
                if (story.userId != viewer.id && group.creatorId != viewer.id) {
                    return@run server.json(mapOf("ok" to false, "mensaje" to "Solo su autor o el creador del grupo pueden eliminarla."))
                }
                group.stories -= story
                server.json(mapOf("ok" to true, "mensaje" to "Historia eliminada"))
            }
            else -> server.json(mapOf("ok" to true, "historias" to group.stories.map { story ->
                val author = server.users.byId(story.userId)
                mapOf(
                    "id" to story.id, "usuario_id" to story.userId, "archivo" to story.archivo, "tipo" to story.tipo,
                    "titulo" to story.titulo, "autor" to author?.nombre.orEmpty(), "foto_perfil" to author?.avatar.orEmpty(),
                    "fecha_publicacion" to story.fecha,
                )
            }))
        }
    }

    private fun create(call: Call) = run {
        val creator = call.user ?: return@run server.unauthorized()
        val nombre = call.param("nombre").trim()
        if (nombre.length < 2) return@run server.json(mapOf("ok" to false, "error" to "Escribe un nombre para el grupo."))
        val group = Group(newId(), nombre, "", creator.id, mutableSetOf(creator.id), server.now(), call.files["foto"]?.let { server.media.put("chat_grupos", it) })
        groups += group
        server.json(mapOf("ok" to true, "id" to group.id))
    }

    private fun indexAction(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val group = byId(call.int("grupo_id")) ?: return@run server.json(mapOf("ok" to false, "error" to "Grupo no encontrado"))
        when (call.param("accion")) {
            "marcar_leido" -> {
                if (viewer.id !in group.memberIds) return@run server.json(mapOf("ok" to false, "error" to "No perteneces a este grupo."))
                group.lastReadId[viewer.id] = messagesOf(group).lastOrNull()?.id ?: 0
                server.json(mapOf("ok" to true))
            }
            "eliminar_grupo" -> {
                if (group.creatorId != viewer.id) return@run server.json(mapOf("ok" to false, "error" to "Solo el creador puede eliminar el grupo."))
                groups -= group
                server.chats.messages.removeAll { it.groupId == group.id }
                server.realtime.push("group_update", *group.memberIds.toIntArray())
                server.json(mapOf("ok" to true))
            }
            else -> server.json(mapOf("ok" to false, "error" to "Acción no válida"))
        }
    }

    private fun leave(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val group = byId(call.int("grupo_id")) ?: return@run server.json(mapOf("ok" to false, "error" to "Grupo no encontrado"))
        when {
            viewer.id !in group.memberIds -> server.json(mapOf("ok" to false, "error" to "No perteneces a este grupo."))
            group.creatorId == viewer.id -> server.json(mapOf("ok" to false, "error" to "El creador no puede salir del grupo; puede eliminarlo."))
            else -> {
                group.memberIds -= viewer.id
                server.json(mapOf("ok" to true, "mensaje" to "Saliste del grupo"))
            }
        }
    }

    private fun gate(group: Group, user: User) = when {
        group.vipPrice > 0 && user.id !in group.paidIds -> "vip"
        group.isPrivate -> "private"
        else -> "open"
    }

    private fun access(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val group = byId(call.int(if (call.method == "POST") "grupo_id" else "id"))
            ?: return@run server.json(mapOf("ok" to false, "message" to "Grupo no encontrado"))
        if (call.method == "POST") {
            if (call.param("action") != "join_public" || gate(group, viewer) != "open") {
                return@run server.json(mapOf("ok" to false, "message" to "Este grupo requiere acceso."))
            }
            group.memberIds += viewer.id
            return@run server.json(mapOf("ok" to true, "message" to "Ya eres parte del grupo"))
        }
        server.json(mapOf(
            "ok" to true, "group_id" to group.id, "name" to group.nombre, "description" to group.descripcion,
            "photo" to group.foto.orEmpty(), "verified" to false, "is_private" to group.isPrivate,
            "is_vip" to (group.vipPrice > 0), "vip_price" to group.vipPrice, "sic_balance" to viewer.sicBalance,
            "is_member" to (viewer.id in group.memberIds), "is_creator" to (group.creatorId == viewer.id),
            "paid_before" to (viewer.id in group.paidIds),
            "request_status" to group.requests.lastOrNull { it.userId == viewer.id }?.estado.orEmpty(),
            "gate" to gate(group, viewer), "csrf_vip" to group.csrf, "csrf_private" to group.csrf,
        ))
    }

    /**
     * The group page's entry form: pays a VIP group's price or files a join request. Answers the
     * page's HTML, with the refusal in a tg-error-card.
     */
    fun submitAccess(call: Call): okhttp3.mockwebserver.MockResponse {
        val viewer = call.user ?: return server.unauthorized()
        val group = byId(call.int("id")) ?: return server.notFound()
        val refusal = when {
            viewer.id in group.memberIds -> null
            call.param("accion_vip") == "pagar_entrar" -> when {
                call.param("csrf_vip") != group.csrf -> "La sesión del formulario caducó; vuelve a intentarlo."
                viewer.sicBalance < group.vipPrice -> "Saldo insuficiente: necesitas ${group.vipPrice} monedas SIN y tienes ${viewer.sicBalance}."
                else -> {
                    viewer.sicBalance -= group.vipPrice
                    group.paidIds += viewer.id
                    group.memberIds += viewer.id
                    null
                }
            }
            call.param("accion_privado") == "solicitar_acceso" -> when {
                call.param("csrf_privado") != group.csrf -> "La sesión del formulario caducó; vuelve a intentarlo."
                group.requests.any { it.userId == viewer.id && it.estado == "pendiente" } -> "Ya tienes una solicitud pendiente en este grupo."
                else -> {
                    group.requests += JoinRequest((group.requests.maxOfOrNull { it.id } ?: 0) + 1, viewer.id, server.now())
                    null
                }
            }
            else -> "Acción no válida."
        }
        val card = refusal?.let { "<div class=\"tg-error-card\"><strong>No se pudo entrar:</strong> ${it.replace("&", "&amp;").replace("<", "&lt;")}</div>" }.orEmpty()
        return server.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Chat del grupo</title></head><body><main>$card</main></body></html>")
    }

    private fun requests(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val group = byId(call.int(if (call.method == "POST") "grupo_id" else "id"))
            ?: return@run server.json(mapOf("ok" to false, "message" to "Grupo no encontrado"))
        if (group.creatorId != viewer.id) return@run server.json(mapOf("ok" to false, "message" to "Solo el creador del grupo gestiona las solicitudes."))
        val pending = { group.requests.filter { it.estado == "pendiente" } }
        if (call.method != "POST") {
            return@run server.json(mapOf("ok" to true, "group_id" to group.id, "pending_count" to pending().size, "requests" to pending().map { request ->
                val user = server.users.byId(request.userId)
                mapOf("id" to request.id, "usuario_id" to request.userId, "fecha" to request.fecha, "nombre" to user?.nombre.orEmpty(), "usuario" to user?.usuario.orEmpty(), "foto_perfil" to user?.avatar)
            }))
        }
        val action = call.param("action")
        val chosen = when (action) {
            "accept_all" -> pending()
            "accept", "reject" -> pending().filter { it.id == call.int("solicitud_id") }
                .ifEmpty { return@run server.json(mapOf("ok" to false, "message" to "La solicitud ya no está pendiente.")) }
            else -> return@run server.json(mapOf("ok" to false, "message" to "Acción no válida"))
        }
        chosen.forEach { request ->
            request.estado = if (action == "reject") "rechazada" else "aceptada"
            if (action != "reject") group.memberIds += request.userId
        }
        server.realtime.push("group_update", *chosen.map { it.userId }.toIntArray())
        server.json(mapOf(
            "ok" to true, "message" to if (action == "reject") "Solicitud rechazada" else "Solicitudes aceptadas",
            "status" to if (action == "reject") "rechazada" else "aceptada", "accepted" to if (action == "reject") 0 else chosen.size,
            "pending_count" to pending().size,
        ))
    }
}
