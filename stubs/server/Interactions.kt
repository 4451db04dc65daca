/*
 * Post interactions of the stand-in backend. like.php toggles the signed-in user's like of a post
 * and answers the new count (a new like notifies the author). comentarios.php lists a post's comments (a reply's text carries its
 * parent as "@user [reply:id]", which the app threads by), adds one (comentario_padre_id makes it a
 * reply), toggles a like or love reaction, and deletes the user's own comment with its replies.
 * index.php transferir_monedas_sin moves coins from the user's balance to a post's author, 1 to
 * 1000 at a time and never more than the balance holds. report.php keeps each report. guinos.php
 * sends a guiño with a message to a user, lists the ones waiting for the signed-in user (poll, a
 * read that changes nothing) and takes their answer; accepting opens a private chat between the
 * two, whose first message is the guiño's. A post's JSON carries its likes, comments and coins, the
 * viewer's like and whether the viewer sent its author a guiño.
 */
package app.sinfiltro.stubs.server

class Comment(val id: Int, val postId: Int, val authorId: Int, val parentId: Int, val text: String, val fecha: String) {
    /** Reaction ("like" or "love") by user id. */
    val reactions = HashMap<Int, String>()
}

class Report(val userId: Int, val contentType: String, val contentId: Int, val reason: String, val description: String)

class Guino(val id: Int, val senderId: Int, val receiverId: Int, val message: String, val fecha: String, var estado: String = "pendiente")

class Interactions(private val server: StubServer) {
    /** Ids of the users who like each post. */
    val likes = HashMap<Int, MutableSet<Int>>()
    val comments = mutableListOf<Comment>()
    val coins = HashMap<Int, Int>()
    val reports = mutableListOf<Report>()
    val guinos = mutableListOf<Guino>()
    private var nextId = 1

    init {
        server.route("api/v1/like.php", ::like)
        server.route("comentarios.php", ::comments)
        server.route("api/v1/report.php", ::report)
        server.route("api/v1/guinos.php", ::guino)
        server.feed.actions["transferir_monedas_sin"] = ::transfer
        server.feed.fields += { post, viewer, json ->
            json["likes"] = likes[post.id].orEmpty().size
            json["liked"] = viewer?.id in likes[post.id].orEmpty()
            json["comments"] = comments.count { it.postId == post.id }
            json["coins"] = coins[post.id] ?: 0
            json["guino_sent"] = guinos.any { it.senderId == viewer?.id && it.receiverId == post.authorId }
        }
    }

    private fun post(call: Call, field: String) = server.feed.posts.firstOrNull { it.id == call.int(field) }

    private fun refused(message: String) = server.json(mapOf("ok" to false, "message" to message, "mensaje" to message, "error" to message))

    private fun like(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val post = post(call, "post_id") ?: return@run refused("Publicación no encontrada.")
        val users = likes.getOrPut(post.id) { mutableSetOf() }
        if (!users.remove(viewer.id)) users += viewer.id
        // A new like notifies the post's author.
        if (viewer.id in users) server.notifications.notify(post.authorId, viewer.id, "like", "A ${viewer.nombre} le gustó tu publicación.", post.id)
        server.json(mapOf("ok" to true, "liked" to (viewer.id in users), "likes" to users.size))
    }

    private fun commentJson(comment: Comment, viewer: User): Map<String, Any?> {
        val author = server.users.byId(comment.authorId)
        val parent = comments.firstOrNull { it.id == comment.parentId }
        // A reply names its parent as the app reads it: "@user \u200B[reply:id]\u200B text".
        val text = parent?.let { "@${server.users.byId(it.authorId)?.usuario.orEmpty()} \u200B[reply:${it.id}]\u200B ${comment.text}" } ?: comment.text
        return mapOf(
            "id" to comment.id,
            "usuario_id" to comment.authorId,
            "nombre" to author?.nombre.orEmpty(),
            "usuario" to author?.usuario.orEmpty(),
            "foto_perfil" to author?.avatar.orEmpty(),
            "comentario" to text,
            "fecha" to comment.fecha,
            "likes" to comment.reactions.values.count { it == "like" },
            "loves" to comment.reactions.values.count { it == "love" },
            "mi_reaccion" to comment.reactions[viewer.id].orEmpty(),
            "puede_eliminar" to (comment.authorId == viewer.id),
        )
    }

    /** A comment and, below it, every reply to it or to its replies. */
    private fun withReplies(comment: Comment): List<Comment> =
        listOf(comment) + comments.filter { it.parentId == comment.id }.flatMap(::withReplies)

    private fun comments(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val post = post(call, "publicacion_id") ?: return@run refused("Publicación no encontrada.")
        val comment = comments.firstOrNull { it.postId == post.id && it.id == call.int("comentario_id") }
        when (call.param("accion")) {
            "listar" -> return@run server.json(mapOf("ok" to true, "datos" to mapOf("comentarios" to comments.filter { it.postId == post.id }.map { commentJson(it, viewer) })))
            "comentar" -> {
                val text = call.param("comentario").trim()
                if (text.isEmpty()) return@run refused("El comentario está vacío.")
                val parentId = call.int("comentario_padre_id")
                if (parentId != 0 && comments.none { it.postId == post.id && it.id == parentId }) return@run refused("El comentario al que respondes ya no existe.")
                comments += Comment(nextId++, post.id, viewer.id, parentId, text, server.now())
                server.notifications.notify(post.authorId, viewer.id, "comentario", "${viewer.nombre} comentó tu publicación.", post.id)
            }
            "reaccionar_comentario" -> {
                comment ?: return@run refused("Comentario no encontrado.")
                val reaction = call.param("reaccion").takeIf { it == "like" || it == "love" } ?: return@run refused("Reacción no válida.")
                if (comment.reactions[viewer.id] == reaction) comment.reactions.remove(viewer.id) else comment.reactions[viewer.id] = reaction
            }
            "eliminar" -> {
                comment ?: return@run refused("Comentario no encontrado.")
                if (comment.authorId != viewer.id) return@run refused("Solo puedes eliminar tus comentarios.")
                comments.removeAll(withReplies(comment).toSet())
            }
            else -> return@run refused("Acción no válida.")
        }
        server.json(mapOf("ok" to true))
    }

    private fun transfer(call: Call) = run {
        val sender = call.user ?: return@run server.unauthorized()
        val post = post(call, "publicacion_id") ?: return@run refused("Publicación no encontrada.")
        val author = server.users.byId(post.authorId) ?: return@run refused("El autor ya no existe.")
        val amount = call.int("cantidad")
        when {
            author.id == sender.id -> return@run refused("No puedes enviarte monedas a tu propia publicación.")
            amount !in 1..1000 -> return@run refused("Puedes enviar entre 1 y 1.000 monedas.")
            amount > sender.sicBalance -> return@run refused("Saldo insuficiente: tienes ${sender.sicBalance} monedas.")
        }
        sender.sicBalance -= amount
        author.sicBalance += amount
        coins[post.id] = (coins[post.id] ?: 0) + amount
        server.json(mapOf("ok" to true, "nuevo_saldo" to sender.sicBalance, "total_monedas" to coins[post.id]))
    }

    private fun report(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val type = call.param("tipo_contenido")
        if (type == "publicacion" && post(call, "contenido_id") == null) return@run refused("Publicación no encontrada.")
        reports += Report(viewer.id, type, call.int("contenido_id"), call.param("motivo"), call.param("descripcion").trim())
        server.json(mapOf("ok" to true))
    }

    private fun guino(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        when (call.param("accion")) {
            "register_token" -> server.notifications.registerToken(call, viewer)
            "poll" -> server.json(mapOf("ok" to true, "guinos" to guinos.filter { it.receiverId == viewer.id && it.estado == "pendiente" }.map { guino ->
                val sender = server.users.byId(guino.senderId)
                mapOf(
                    "id" to guino.id, "emisor_id" to guino.senderId, "receptor_id" to guino.receiverId, "mensaje" to guino.message,
                    "creado_en" to guino.fecha, "emisor_nombre" to sender?.nombre.orEmpty(), "emisor_usuario" to sender?.usuario.orEmpty(),
                    "emisor_foto" to sender?.avatar,
                )
            }))
            "send" -> {
                val receiver = server.users.byId(call.int("receptor_id")) ?: return@run refused("El usuario no existe.")
                val message = call.param("mensaje").trim()
                when {
                    receiver.id == viewer.id -> return@run refused("No puedes enviarte un guiño.")
                    message.isEmpty() || message.length > 240 -> return@run refused("El mensaje del guiño debe tener entre 1 y 240 caracteres.")
                    guinos.any { it.senderId == viewer.id && it.receiverId == receiver.id && it.estado == "pendiente" } ->
                        return@run refused("Ya enviaste un guiño a esta persona.")
                }
                guinos += Guino(nextId++, viewer.id, receiver.id, message, server.now())
                server.json(mapOf("ok" to true, "message" to "Guiño enviado.", "usuario_id" to receiver.id))
            }
            "respond" -> {
                val guino = guinos.firstOrNull { it.id == call.int("guino_id") && it.receiverId == viewer.id && it.estado == "pendiente" }
                    ?: return@run refused("Este guiño ya no está disponible.")
                val answer = call.param("respuesta").takeIf { it == "aceptado" || it == "rechazado" } ?: return@run refused("Respuesta no válida.")
                guino.estado = answer
                if (answer == "aceptado") {
                    server.chats.messages += Message(server.chats.newMessageId(), guino.senderId, viewer.id, 0, guino.message, "texto", "", server.now())
                    server.realtime.push("private_message", guino.senderId, viewer.id)
                }
                server.json(mapOf("ok" to true, "usuario_id" to guino.senderId))
            }
            else -> refused("Acción no válida.")
        }
    }
}
