/*
 * Boomerangs (short videos) of the stand-in backend. boomerangs/index.php?accion=lista_nativa
 * answers everyone's boomerangs (usuario_id 0) or one user's, newest first, as
 * {"ok":true,"boomerangs":[...]} with the viewer's like and save flags; accion=sin_datos hands a
 * boomerang's file to the SINF protocol; accion=comentarios lists its comments, oldest first.
 * POSTs change a boomerang named by boomerang_id: like and guardar toggle the viewer's like or
 * save, comentar adds a comment (respuesta_a names the comment it answers, 0 for none),
 * like_comentario toggles the viewer's like on comentario_id, and transferir moves cantidad coins
 * from the viewer's balance to the author's and counts them on the boomerang.
 */
package app.sinfiltro.stubs.server

import okhttp3.mockwebserver.MockResponse

class Boomerang(val id: Int, val authorId: Int, val descripcion: String, val archivo: String, val fecha: String) {
    val likes = mutableSetOf<Int>()
    val savedBy = mutableSetOf<Int>()
    var coins = 0
}

class BoomerangComment(val id: Int, val boomerangId: Int, val authorId: Int, val text: String, val replyTo: Int) {
    val likes = mutableSetOf<Int>()
}

class Boomerangs(private val server: StubServer) {
    val boomerangs = mutableListOf<Boomerang>()
    val comments = mutableListOf<BoomerangComment>()

    init {
        server.route("boomerangs/index.php", ::handle)
        server.sinf.sources += { call -> boomerangs.firstOrNull { it.id == call.int("boomerang_id") }?.archivo }
    }

    fun json(item: Boomerang, viewer: User): Map<String, Any?> {
        val author = server.users.byId(item.authorId)
        return mapOf(
            "id" to item.id,
            "usuario_id" to item.authorId,
            "nombre" to author?.nombre.orEmpty(),
            "usuario" to author?.usuario.orEmpty(),
            "foto_perfil" to author?.avatar.orEmpty(),
            "descripcion" to item.descripcion,
            "archivo" to item.archivo,
            "tipo" to "video",
            "likes" to item.likes.size,
            "me_gusta" to (viewer.id in item.likes),
            "comentarios" to comments.count { it.boomerangId == item.id },
            "guardado" to (viewer.id in item.savedBy),
            "monedas" to item.coins,
            "verificado" to (author?.verified ?: false),
        )
    }

    private fun commentJson(comment: BoomerangComment, viewer: User, item: Boomerang): Map<String, Any?> {
        val author = server.users.byId(comment.authorId)
        return mapOf(
            "id" to comment.id,
            "usuario_id" to comment.authorId,
            "nombre" to author?.nombre.orEmpty(),
            "usuario" to author?.usuario.orEmpty(),
            "foto_perfil" to author?.avatar.orEmpty(),
            "comentario" to comment.text,
            "puede_eliminar" to (viewer.id == comment.authorId || viewer.id == item.authorId),
            "respuesta_a" to comment.replyTo,
            "total_likes" to comment.likes.size,
            "me_gusta" to (viewer.id in comment.likes),
        )
    }

    internal fun handle(call: Call) = run {
        val viewer = call.user ?: return@run server.unauthorized()
        val action = call.param("accion")
        if (action == "lista_nativa") {
            val userId = call.int("usuario_id")
            val items = boomerangs.filter { userId == 0 || it.authorId == userId }.sortedByDescending { it.id }
            return@run server.json(mapOf("ok" to true, "boomerangs" to items.map { json(it, viewer) }))
        }
        if (action == "sin_datos") return@run server.sinf.answer(call, server.sinf.sources.firstNotNullOfOrNull { it(call) })
        val item = boomerangs.firstOrNull { it.id == call.int("boomerang_id") }
            ?: return@run server.json(mapOf("ok" to false, "error" to "Bumerán no encontrado."), 404)
        when (action) {
            "comentarios" -> server.json(mapOf("ok" to true, "comentarios" to comments.filter { it.boomerangId == item.id }.map { commentJson(it, viewer, item) }))
            "like" -> {
                if (!item.likes.remove(viewer.id)) item.likes += viewer.id
                server.json(mapOf("ok" to true, "me_gusta" to (viewer.id in item.likes), "likes" to item.likes.size))
            }
            "guardar" -> {
                if (!item.savedBy.remove(viewer.id)) item.savedBy += viewer.id
                server.json(mapOf("ok" to true, "guardado" to (viewer.id in item.savedBy)))
            }
            "comentar" -> comment(call, viewer, item)
            "like_comentario" -> {
                val comment = comments.firstOrNull { it.id == call.int("comentario_id") && it.boomerangId == item.id }
                    ?: return@run server.json(mapOf("ok" to false, "error" to "Comentario no encontrado."))
                if (!comment.likes.remove(viewer.id)) comment.likes += viewer.id
                server.json(mapOf("ok" to true, "me_gusta" to (viewer.id in comment.likes), "total_likes" to comment.likes.size))
            }
            "transferir" -> transfer(call, viewer, item)
            else -> server.json(mapOf("ok" to false, "error" to "Acción no válida"))
        }
    }

    private fun comment(call: Call, viewer: User, item: Boomerang): MockResponse {
        val text = call.param("comentario").trim()
        if (text.isEmpty()) return server.json(mapOf("ok" to false, "error" to "Escribe un comentario."))
        // An answer to a comment that is not on this boomerang is kept as a plain comment.
        val replyTo = call.int("respuesta_a").takeIf { id -> comments.any { it.id == id && it.boomerangId == item.id } } ?: 0
        val comment = BoomerangComment((comments.maxOfOrNull { it.id } ?: 0) + 1, item.id, viewer.id, text, replyTo)
        comments += comment
        return server.json(mapOf("ok" to true, "id" to comment.id))
    }

    private fun transfer(call: Call, viewer: User, item: Boomerang): MockResponse {
        val amount = call.int("cantidad")
        if (amount <= 0) return server.json(mapOf("ok" to false, "error" to "Cantidad no válida."))
        if (viewer.sicBalance < amount) {
            return server.json(mapOf("ok" to false, "error" to "Saldo insuficiente: tienes ${viewer.sicBalance} monedas SIN."))
        }
        viewer.sicBalance -= amount
        server.users.byId(item.authorId)?.let { it.sicBalance += amount }
        item.coins += amount
        return server.json(mapOf("ok" to true, "mensaje" to "Enviaste $amount monedas."))
    }
}
