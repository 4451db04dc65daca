/*
 * Saved messages of the stand-in backend: each user's own list of kept chat messages (clase
 * "guardado", a reference to a private or group message the user can read) and personal notes
 * (clase "personal", a text or an uploaded file). guardar_mensajes.php: listar returns the
 * signed-in user's list, newest first, a kept message shown as it stands now (a message that is
 * gone drops out); guardar_mensaje / quitar_guardado keep or drop a message (origen_tipo privado or
 * grupo, origen_id, origen_grupo_id); crear_personal stores a note (contenido),
 * crear_personal_archivo a file (part archivo), and eliminar_personal deletes a note by id.
 */
package app.sinfiltro.stubs.server

class SavedItem(
    val id: Int,
    val clase: String,
    val originType: String = "",
    val messageId: Int = 0,
    val groupId: Int = 0,
    val text: String = "",
    val file: String = "",
    val mime: String = "",
    val fileName: String = "",
    val date: String,
)

class Saved(private val server: StubServer) {
    /** Per user id, the saved items in the order they were saved. */
    val byUser = HashMap<Int, MutableList<SavedItem>>()
    private var nextId = 1

    init {
        server.route("guardar_mensajes.php", ::handle)
    }

    private fun handle(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val items = byUser.getOrPut(viewer.id) { mutableListOf() }
        val type = call.param("origen_tipo")
        val messageId = call.int("origen_id")
        when (call.param("accion")) {
            "listar" -> server.json(mapOf("ok" to true, "mensajes" to items.reversed().mapNotNull { json(it, viewer) }))
            "guardar_mensaje" -> {
                val groupId = if (type == "grupo") call.int("origen_grupo_id") else 0
                server.chats.messages.firstOrNull { it.id == messageId && readable(viewer, it, type, groupId) }
                    ?: return@run failure("Mensaje no encontrado.")
                if (items.none { it.clase == "guardado" && it.messageId == messageId }) {
                    items += SavedItem(nextId++, "guardado", type, messageId, groupId, date = server.now())
                }
                server.json(mapOf("ok" to true, "message" to "Mensaje guardado correctamente."))
            }
            "quitar_guardado" ->
                if (items.removeAll { it.clase == "guardado" && it.originType == type && it.messageId == messageId }) {
                    server.json(mapOf("ok" to true, "message" to "Mensaje quitado de guardados."))
                } else failure("Ese mensaje no está guardado.")
            "crear_personal" -> {
                val text = call.param("contenido").trim()
                if (text.isEmpty()) return@run failure("Escribe algo para guardar.")
                items += SavedItem(nextId++, "personal", text = text, date = server.now())
                server.json(mapOf("ok" to true, "message" to "Nota guardada."))
            }
            "crear_personal_archivo" -> {
                val upload = call.files["archivo"] ?: return@run failure("Falta el archivo.")
                val url = server.media.put("guardados", upload)
                items += SavedItem(nextId++, "personal", file = url, mime = upload.contentType, fileName = upload.fileName, date = server.now())
                server.json(mapOf("ok" to true, "message" to "Archivo guardado."))
            }
            "eliminar_personal" ->
                if (items.removeAll { it.clase == "personal" && it.id == call.int("id") }) {
                    server.json(mapOf("ok" to true, "message" to "Nota eliminada."))
                } else failure("Esa nota no existe.")
            else -> failure("Acción no válida")
        }
    }

    private fun failure(message: String) = server.json(mapOf("ok" to false, "error" to message))

    /** A private message of the viewer's own, or a message of a group the viewer belongs to. */
    private fun readable(viewer: User, message: Message, type: String, groupId: Int) = when (type) {
        "privado" -> message.groupId == 0 && (message.senderId == viewer.id || message.receiverId == viewer.id)
        "grupo" -> message.groupId == groupId && viewer.id in server.groups.byId(groupId)?.memberIds.orEmpty()
        else -> false
    }

    private fun json(item: SavedItem, viewer: User): Map<String, Any?>? {
        val message = if (item.clase == "guardado") server.chats.messages.firstOrNull { it.id == item.messageId } ?: return null else null
        val author = server.users.byId(message?.senderId ?: viewer.id)
        val group = server.groups.byId(item.groupId)
        return mapOf(
            "id" to item.id,
            "origen_tipo" to item.originType,
            "mensaje_id" to item.messageId,
            "grupo_id" to item.groupId,
            "contenido" to (message?.text ?: item.text),
            "tipo_mensaje" to (message?.type ?: if (item.file.isEmpty()) "texto" else "archivo"),
            "archivo" to item.file,
            "fecha_guardado" to item.date,
            "autor_id" to (author?.id ?: 0),
            "autor_nombre" to author?.nombre.orEmpty(),
            "autor_usuario" to author?.usuario.orEmpty(),
            "autor_foto" to author?.avatar,
            "grupo_nombre" to group?.nombre.orEmpty(),
            "grupo_foto" to group?.foto,
            // The thread to open: the group, or the other user of a private message.
            "conversacion_id" to when {
                message == null -> 0
                item.originType == "grupo" -> item.groupId
                message.senderId == viewer.id -> message.receiverId
                else -> message.senderId
            },
            "clase" to item.clase,
            "mime_type" to item.mime,
            "nombre_archivo" to item.fileName,
        )
    }
}
