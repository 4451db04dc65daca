/*
 * Accounts and sessions of the stand-in backend. A few users are seeded (one of them blocked);
 * login.php checks the identifier (user name or e-mail) and password, opens a session and sets its
 * cookie; me.php answers the signed-in user, or another one with user_id. A blocked account gets
 * HTTP 403 with its reason. Other areas add their fields to a user's JSON through `fields`.
 */
package app.sinfiltro.stubs.server

import java.util.UUID

class User(
    val id: Int,
    var nombre: String,
    var usuario: String,
    var email: String,
    var password: String,
    var blockedReason: String? = null,
    var verified: Boolean = false,
    var bio: String = "",
    var estado: String = "",
    var avatar: String? = null,
    var cover: String? = null,
    var sicBalance: Int = 100,
    val fechaRegistro: String = "2026-01-15",
)

class Users(private val server: StubServer) {
    companion object {
        const val COOKIE = "PHPSESSID"
    }

    val all = mutableListOf(
        User(1, "Ana Torres", "ana", "ana@sinfiltro.test", "ana123", verified = true, bio = "Fotos y café"),
        User(2, "Beto Ruiz", "beto", "beto@sinfiltro.test", "beto123"),
        User(3, "Carla Díaz", "carla", "carla@sinfiltro.test", "carla123"),
        User(4, "Dani Bloqueado", "bloqueado", "dani@sinfiltro.test", "bloq123",
            blockedReason = "Incumplimiento de las normas de la comunidad"),
    )
    private val sessions = HashMap<String, Int>()

    /** Each hook adds its area's fields to a user's JSON as seen by the viewer. */
    val fields = mutableListOf<(user: User, viewer: User?, json: MutableMap<String, Any?>) -> Unit>()

    init {
        server.route("api/v1/login.php", ::login)
        server.route("api/v1/me.php", ::me)
    }

    fun byId(id: Int): User? = all.firstOrNull { it.id == id }

    fun bySession(session: String?): User? = session?.let { sessions[it] }?.let(::byId)

    fun json(user: User, viewer: User?): Map<String, Any?> {
        val json = linkedMapOf<String, Any?>(
            "id" to user.id,
            "nombre" to user.nombre,
            "usuario" to user.usuario,
            "email" to if (viewer?.id == user.id) user.email else "",
            "avatar_url" to user.avatar,
            "foto_perfil" to user.avatar,
            "cover_url" to user.cover,
            "bio" to user.bio,
            "verified" to user.verified,
            "estado" to user.estado,
            "sic_balance" to if (viewer?.id == user.id) user.sicBalance else 0,
            "fecha_registro" to user.fechaRegistro,
        )
        fields.forEach { it(user, viewer, json) }
        return json
    }

    private fun blocked(user: User) = server.json(
        mapOf("ok" to false, "blocked" to true, "reason" to user.blockedReason, "message" to "Cuenta bloqueada: ${user.blockedReason}"),
        403,
    )

    private fun login(call: Call) = run {
        val identifier = call.param("identificador").trim()
        val user = all.firstOrNull {
            it.usuario.equals(identifier.removePrefix("@"), true) || it.email.equals(identifier, true)
        }
        when {
            user == null || user.password != call.param("senha") ->
                server.json(mapOf("ok" to false, "message" to "Usuario o contraseña incorrectos"))
            user.blockedReason != null -> blocked(user)
            else -> {
                val session = UUID.randomUUID().toString()
                sessions[session] = user.id
                server.json(mapOf("ok" to true, "message" to "Bienvenido", "user" to json(user, user)))
                    .addHeader("Set-Cookie", "$COOKIE=$session; Path=/; HttpOnly")
            }
        }
    }

    private fun me(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        if (viewer.blockedReason != null) return@run blocked(viewer)
        val target = if (call.query["user_id"].isNullOrBlank()) viewer else byId(call.int("user_id"))
            ?: return@run server.json(mapOf("ok" to false, "message" to "Usuario no encontrado"))
        server.json(mapOf("ok" to true, "user" to json(target, viewer)))
    }
}
