/*
 * Profiles of the stand-in backend. editar_perfil.php (multipart, sent by the app with
 * X-SF-Native: 1) updates the signed-in user's name, state, bio, accessory, details and privacy
 * switches, and stores a new photo, cover or background (quitar_fondo drops the background);
 * profile-edit-options.php lists the profile colours; profile-audio.php stores the profile's music
 * or voice note. seguir.php toggles following and bloquear.php reads (accion=estado, with the
 * viewer's CSRF token) or sets a block; a block ends following both ways, and neither side may then
 * follow the other. eliminar-cuenta.php deletes the signed-in account once the password, the word
 * ELIMINAR and the accepted consequences check out. A user's JSON carries these fields, the
 * follower and following counts and whether the viewer follows them.
 * Stories: perfil.php subir_historia (multipart, file part archivo_historia) publishes a photo or
 * video story, eliminar_historia deletes one's own, crear_destacada / eliminar_destacada add one's
 * own story to the highlights or remove one; historias/api_avatar.php lists a user's stories with
 * the viewer's like, toggles a like (like_historia, naming the story's owner), and lists or adds
 * comments. A user's JSON carries their stories and highlights.
 */
package app.sinfiltro.stubs.server

import java.util.UUID

class Profile(private val server: StubServer) {
    /** What a user set on the profile page beyond the account itself, by user id. */
    class Details {
        val info = LinkedHashMap<String, String>()
        val privacy = LinkedHashMap<String, Boolean>()
        var accessory = "ninguno"
        var music: Map<String, Any>? = null
        var voice: Map<String, Any>? = null
    }

    class Story(val id: Int, val ownerId: Int, val archivo: String, val tipo: String, val titulo: String, val fecha: String) {
        val likes = mutableSetOf<Int>()
        val comments = mutableListOf<Map<String, Any?>>()
    }

    class Highlight(val id: Int, val ownerId: Int, val storyId: Int, val titulo: String, val portada: String)

    val details = HashMap<Int, Details>()
    val stories = mutableListOf<Story>()
    val highlights = mutableListOf<Highlight>()
    private var lastId = 0
    /** (follower id, followed id) */
    val follows = mutableSetOf<Pair<Int, Int>>()
    /** (blocker id, blocked id) */
    val blocks = mutableSetOf<Pair<Int, Int>>()
    /** The CSRF token bloquear.php handed to each viewer. */
    val csrf = HashMap<Int, String>()

    private val infoFields = listOf(
        "pronombres", "fecha_nacimiento", "ubicacion", "sitio_web", "profesion", "estudios", "intereses", "hobbies",
        "musica", "pelicula", "serie", "videojuego", "frase", "color_perfil", "emoji_perfil",
        "fondo_blur_claro", "fondo_densidad_claro", "fondo_blur_oscuro", "fondo_densidad_oscuro",
    )
    private val privacyFields = listOf(
        "mostrar_fecha_nacimiento", "mostrar_ubicacion", "mostrar_enlaces", "mostrar_seguidores", "mostrar_siguiendo",
        "mostrar_estado", "cuenta_privada", "permitir_mensajes", "permitir_comentarios", "mostrar_ultima_conexion",
    )
    private val colors = listOf("#111111", "#E50914", "#1D6FE8", "#10B981", "#9B5CFF", "#FFB000")

    init {
        server.route("editar_perfil.php", ::edit)
        server.route("api/v1/profile-edit-options.php") { server.json(mapOf("ok" to true, "colores" to colors)) }
        server.route("api/v1/profile-audio.php", ::audio)
        server.route("seguir.php", ::follow)
        server.route("bloquear.php", ::block)
        server.route("eliminar-cuenta.php", ::deleteAccount)
        server.route("perfil.php", ::profileStories)
        server.route("historias/api_avatar.php", ::avatarStories)
        server.users.fields += { user, viewer, json ->
            val own = details[user.id] ?: Details()
            json["accesorio_perfil"] = own.accessory
            json["profile_info"] = own.info
            json["privacy"] = own.privacy
            json["profile_music"] = own.music
            json["profile_voice"] = own.voice
            json["followers_count"] = follows.count { it.second == user.id }
            json["following_count"] = follows.count { it.first == user.id }
            json["is_following"] = viewer != null && (viewer.id to user.id) in follows
            json["stories"] = stories.filter { it.ownerId == user.id }.map {
                mapOf("id" to it.id, "archivo" to it.archivo, "tipo" to it.tipo, "titulo" to it.titulo, "fecha_publicacion" to it.fecha)
            }
            json["highlights"] = highlights.filter { it.ownerId == user.id }.map {
                mapOf("id" to it.id, "historia_id" to it.storyId, "titulo" to it.titulo, "portada" to it.portada)
            }
        }
    }

    private fun details(user: User) = details.getOrPut(user.id) { Details() }

    private fun edit(call: Call) = run {
        val user = call.user ?: return@run server.unauthorized()
        val nombre = call.form["nombre"]
        if (nombre != null && nombre.isBlank()) {
            return@run server.json(mapOf("ok" to false, "message" to "El nombre no puede quedar vacío."))
        }
        nombre?.let { user.nombre = it.trim() }
        call.form["estado"]?.let { user.estado = it }
        call.form["bio"]?.let { user.bio = it }
        val own = details(user)
        call.form["accesorio_perfil"]?.let { own.accessory = it.ifBlank { "ninguno" } }
        infoFields.forEach { field -> call.form[field]?.let { own.info[field] = it } }
        privacyFields.forEach { field -> call.form[field]?.let { own.privacy[field] = it == "1" } }
        call.files["foto_perfil"]?.let { user.avatar = server.media.put("perfiles", it) }
        call.files["portada"]?.let { user.cover = server.media.put("portadas", it) }
        when {
            call.files["fondo_perfil"] != null -> own.info["fondo_perfil"] = server.media.put("fondos", call.files["fondo_perfil"]!!)
            call.form["quitar_fondo"] == "1" -> own.info["fondo_perfil"] = ""
        }
        server.json(mapOf("ok" to true, "message" to "Perfil actualizado"))
    }

    private fun audio(call: Call) = run {
        val user = call.user ?: return@run server.unauthorized()
        val upload = call.files["archivo"]?.takeIf { it.bytes.isNotEmpty() }
            ?: return@run server.json(mapOf("ok" to false, "message" to "Elige un archivo de audio."))
        val stored = mapOf(
            "archivo" to server.media.put("audio_perfil", upload),
            "inicio_segundos" to call.int("inicio_segundos"),
            "mensaje" to call.param("mensaje"),
        )
        when (call.param("tipo")) {
            "musica" -> details(user).music = stored
            "voz" -> details(user).voice = stored
            else -> return@run server.json(mapOf("ok" to false, "message" to "Tipo de audio no válido."))
        }
        server.json(mapOf("ok" to true, "message" to if (call.param("tipo") == "voz") "Nota de voz guardada." else "Música guardada."))
    }

    private fun blocked(a: Int, b: Int) = (a to b) in blocks || (b to a) in blocks

    private fun follow(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val target = server.users.byId(call.int("seguido_id"))
        val following = target != null && (viewer.id to target.id) in follows
        val refusal = when {
            target == null -> "Usuario no encontrado."
            target.id == viewer.id -> "No puedes seguirte a ti mismo."
            blocked(viewer.id, target.id) -> "No puedes seguir a esta persona."
            else -> null
        }
        if (refusal != null || target == null) {
            return@run server.json(mapOf("ok" to false, "siguiendo" to following, "mensaje" to refusal))
        }
        if (following) follows -= viewer.id to target.id else follows += viewer.id to target.id
        if (!following) server.notifications.notify(target.id, viewer.id, "seguidor", "${viewer.nombre} empezó a seguirte.", viewer.id)
        server.json(mapOf(
            "ok" to true,
            "siguiendo" to !following,
            "total_seguidores" to follows.count { it.second == target.id },
            "mensaje" to if (following) "Dejaste de seguir" else "Ahora sigues a ${target.nombre}",
        ))
    }

    private fun block(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val target = server.users.byId(call.int("usuario_id"))
            ?: return@run server.json(mapOf("ok" to false, "error" to "Usuario no encontrado."))
        when (call.param("accion")) {
            "estado" -> server.json(mapOf(
                "ok" to true,
                "bloqueado_por_mi" to ((viewer.id to target.id) in blocks),
                "csrf_token" to csrf.getOrPut(viewer.id) { UUID.randomUUID().toString() },
            ))
            "bloquear", "desbloquear" -> when {
                call.method != "POST" || call.param("csrf_token") != csrf[viewer.id] ->
                    server.json(mapOf("ok" to false, "message" to "La verificación de seguridad caducó. Recarga el perfil."))
                target.id == viewer.id -> server.json(mapOf("ok" to false, "message" to "No puedes bloquearte a ti mismo."))
                call.param("accion") == "bloquear" -> {
                    blocks += viewer.id to target.id
                    follows -= viewer.id to target.id
                    follows -= target.id to viewer.id
                    server.json(mapOf("ok" to true, "message" to "Usuario bloqueado"))
                }
                else -> {
                    blocks -= viewer.id to target.id
                    server.json(mapOf("ok" to true, "message" to "Usuario desbloqueado"))
                }
            }
            else -> server.json(mapOf("ok" to false, "error" to "Acción no válida"))
        }
    }

    private fun deleteAccount(call: Call) = run {
        val user = call.user ?: return@run server.unauthorized()
        val refusal = when {
            call.param("senha") != user.password -> "La contraseña no es correcta."
            !call.param("confirmacion").trim().equals("ELIMINAR", ignoreCase = true) -> "Escribe ELIMINAR para confirmar."
            call.param("acepta_consecuencias") != "true" -> "Debes aceptar las consecuencias."
            else -> null
        }
        if (refusal != null) return@run server.json(mapOf("ok" to false, "message" to refusal))
        // Its sessions end with it: they no longer find a user.
        server.users.all.remove(user)
        follows.removeAll { it.first == user.id || it.second == user.id }
        blocks.removeAll { it.first == user.id || it.second == user.id }
        details.remove(user.id)
        server.json(mapOf("ok" to true, "message" to "Cuenta eliminada"))
    }

    private fun profileStories(call: Call) = run {
        val user = call.user ?: return@run server.unauthorized()
        val own = stories.firstOrNull { it.id == call.int("historia_id") && it.ownerId == user.id }
        when (call.param("accion")) {
            "subir_historia" -> {
                val file = call.files["archivo_historia"]?.takeIf { it.bytes.isNotEmpty() }
                    ?: return@run server.json(mapOf("ok" to false, "mensaje" to "Elige una foto o un vídeo."))
                val video = file.contentType.startsWith("video/") || file.fileName.substringAfterLast('.').lowercase() in setOf("mp4", "webm", "mov")
                stories += Story(++lastId, user.id, server.media.put("historias", file), if (video) "video" else "imagen", call.param("titulo_historia").trim(), server.now())
                server.json(mapOf("ok" to true, "mensaje" to "Historia publicada"))
            }
            "eliminar_historia" -> {
                own ?: return@run server.json(mapOf("ok" to false, "mensaje" to "No puedes eliminar esta historia."))
                stories -= own
                server.json(mapOf("ok" to true, "mensaje" to "Historia eliminada"))
            }
            "crear_destacada" -> when {
                own == null -> server.json(mapOf("ok" to false, "message" to "Esa historia no es tuya."))
                call.param("titulo").isBlank() -> server.json(mapOf("ok" to false, "message" to "Escribe un título."))
                else -> {
                    highlights += Highlight(++lastId, user.id, own.id, call.param("titulo").trim(), call.param("portada").ifBlank { own.archivo })
                    server.json(mapOf("ok" to true, "message" to "Destacada creada"))
                }
            }
            "eliminar_destacada" -> {
                val highlight = highlights.firstOrNull { it.id == call.int("destacada_id") && it.ownerId == user.id }
                    ?: return@run server.json(mapOf("ok" to false, "message" to "La destacada no existe."))
                highlights -= highlight
                server.json(mapOf("ok" to true, "message" to "Destacada eliminada"))
            }
            else -> server.json(mapOf("ok" to false, "mensaje" to "Acción no válida"))
        }
    }

    private fun avatarStories(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val story = stories.firstOrNull { it.id == call.int("historia_id") }
        val gone = server.json(mapOf("ok" to false, "mensaje" to "La historia ya no existe."))
        when (call.param("accion")) {
            "" -> server.json(mapOf("ok" to true, "historias" to stories.filter { it.ownerId == call.int("usuario_id") }.map {
                val owner = server.users.byId(it.ownerId)
                mapOf(
                    "id" to it.id, "usuario_id" to it.ownerId, "nombre" to owner?.nombre.orEmpty(), "foto_perfil" to owner?.avatar.orEmpty(),
                    "archivo" to it.archivo, "tipo" to it.tipo, "titulo" to it.titulo, "fecha_publicacion" to it.fecha,
                    "liked" to (viewer.id in it.likes), "likes" to it.likes.size,
                )
            }))
            "like_historia" -> {
                if (story == null || story.ownerId != call.int("dueno_id")) return@run gone
                if (!story.likes.remove(viewer.id)) story.likes += viewer.id
                server.json(mapOf("ok" to true, "liked" to (viewer.id in story.likes), "total" to story.likes.size))
            }
            "comentarios_historia" -> story?.let { server.json(mapOf("ok" to true, "comentarios" to it.comments)) } ?: gone
            "agregar_comentario_historia" -> when {
                story == null -> gone
                call.param("comentario").isBlank() -> server.json(mapOf("ok" to false, "mensaje" to "Escribe un comentario."))
                else -> {
                    story.comments += mapOf(
                        "id" to ++lastId, "nombre" to viewer.nombre, "usuario" to viewer.usuario, "comentario" to call.param("comentario").trim(),
                        "foto_perfil" to viewer.avatar.orEmpty(), "fecha" to server.now(), "verified" to viewer.verified,
                    )
                    server.json(mapOf("ok" to true, "mensaje" to "Comentario publicado"))
                }
            }
            else -> server.json(mapOf("ok" to false, "mensaje" to "Acción no válida"))
        }
    }
}
