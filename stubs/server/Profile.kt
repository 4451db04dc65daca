/*
 * Profile editing of the stand-in backend: editar_perfil.php (multipart, sent by the app with
 * X-SF-Native: 1) updates the signed-in user's name, state and bio from the fields it carries.
 */
package app.sinfiltro.stubs.server

class Profile(private val server: StubServer) {
    init {
        server.route("editar_perfil.php", ::edit)
    }

    private fun edit(call: Call) = run {
        val user = call.user ?: return@run server.unauthorized()
        call.form["nombre"]?.takeIf { it.isNotBlank() }?.let { user.nombre = it }
        call.form["estado"]?.let { user.estado = it }
        call.form["bio"]?.let { user.bio = it }
        server.json(mapOf("ok" to true, "message" to "Perfil actualizado"))
    }
}
