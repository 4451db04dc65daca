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

    val details = HashMap<Int, Details>()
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
}
