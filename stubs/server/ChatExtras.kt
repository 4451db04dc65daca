/*
 * The chat's fonts and stickers in the stand-in backend. fuentes/fuentes.php lists the font
 * catalogue as a top-level JSON array of {nombre, archivo}; /fuentes/<archivo> serves each file,
 * a copy of a font this machine has (Debian's fonts-dejavu-core) under the catalogue's name, or
 * the bytes a test put in `fontFiles`.
 * api/v1/stickers.php keeps each user's sticker packs: the plain GET lists the signed-in user's
 * packs with their stickers; crear_pack creates one, subir_sticker stores an uploaded picture in
 * it (under /uploads/stickers/), eliminar_sticker removes one of its stickers; buscar_global finds
 * the published packs (global) by name, with their stickers; compartir_pack gives the pack a share
 * token and its link, compartido shows the pack of a token to anyone signed in, and
 * importar_compartido copies it into the user's library. Only the owner changes a pack.
 */
package app.sinfiltro.stubs.server

import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/** A user's sticker pack: its stickers as (id, file URL), its share token once shared. */
class StickerPack(val id: Int, val owner: Int, val nombre: String, var global: Boolean = false) {
    val stickers = mutableListOf<Pair<Int, String>>()
    var token = ""
}

class ChatExtras(private val server: StubServer) {
    /** The catalogue, in order (a message's SINFuente_<n> names its n-th entry). */
    val fonts = mutableListOf("Clásica" to "clasica.ttf", "Moderna" to "moderna.ttf")

    /** Each file's bytes by name; a machine font stands in for the catalogue's own. */
    val fontFiles = HashMap<String, () -> ByteArray?>().apply {
        val dejavu = "/usr/share/fonts/truetype/dejavu/"
        put("clasica.ttf") { File(dejavu + "DejaVuSerif.ttf").takeIf { it.isFile }?.readBytes() }
        put("moderna.ttf") { File(dejavu + "DejaVuSans.ttf").takeIf { it.isFile }?.readBytes() }
    }

    init {
        server.route("fuentes/fuentes.php") { server.json(fonts.map { (nombre, archivo) -> mapOf("nombre" to nombre, "archivo" to archivo) }) }
        server.route("fuentes/*", ::fontFile)
        server.route("api/v1/stickers.php", ::stickers)
    }

    val stickerPacks: MutableList<StickerPack> = java.util.concurrent.CopyOnWriteArrayList()
    private var nextId = 1

    private fun packJson(pack: StickerPack) = mapOf(
        "id" to pack.id, "nombre" to pack.nombre, "token" to pack.token, "global" to pack.global,
        "stickers" to pack.stickers.map { (id, file) -> mapOf("id" to id, "archivo" to file, "pack_id" to pack.id) },
    )

    private fun stickers(call: Call) = run {
        val user = call.user ?: return@run server.unauthorized()
        val own = stickerPacks.firstOrNull { it.id == call.int("pack_id") && it.owner == user.id }
        val shared = stickerPacks.firstOrNull { it.token.isNotEmpty() && it.token == call.param("token") }
        fun refused(message: String) = server.json(mapOf("ok" to false, "message" to message))
        when (call.param("accion")) {
            "" -> server.json(mapOf("ok" to true, "packs" to stickerPacks.filter { it.owner == user.id }.map(::packJson)))
            "crear_pack" -> {
                val pack = StickerPack(nextId++, user.id, call.param("nombre").ifBlank { "Stickers" }).also { stickerPacks += it }
                server.json(mapOf("ok" to true, "pack_id" to pack.id))
            }
            "subir_sticker" -> {
                val upload = call.files["archivo"]?.takeIf { it.bytes.isNotEmpty() } ?: return@run refused("No se recibió ningún archivo.")
                if (upload.bytes.size > 100 * 1024) return@run refused("El sticker supera 100 KB.")
                val pack = own ?: return@run refused("El paquete no existe.")
                val id = nextId++
                pack.stickers += id to server.media.put("stickers", upload)
                server.json(mapOf("ok" to true, "sticker_id" to id))
            }
            "eliminar_sticker" -> {
                val pack = own ?: return@run refused("El paquete no existe.")
                if (!pack.stickers.removeIf { it.first == call.int("sticker_id") }) return@run refused("El sticker no existe.")
                server.json(mapOf("ok" to true, "message" to "Sticker eliminado."))
            }
            "buscar_global" -> {
                val found = stickerPacks.filter { it.global && it.nombre.contains(call.param("q").trim(), ignoreCase = true) }.map(::packJson)
                server.json(mapOf("ok" to true, "message" to "", "packs" to found, "stickers" to found.flatMap { it["stickers"] as List<*> }))
            }
            "compartir_pack" -> {
                val pack = own ?: return@run refused("El paquete no existe.")
                if (pack.token.isEmpty()) pack.token = java.util.UUID.randomUUID().toString().replace("-", "")
                server.json(mapOf("ok" to true, "token" to pack.token, "enlace" to "${server.origin}stickers/compartido/${pack.token}"))
            }
            "compartido" -> shared?.let { server.json(mapOf("ok" to true, "pack" to packJson(it))) } ?: refused("El paquete no existe.")
            "importar_compartido" -> {
                val source = shared ?: return@run refused("El paquete no existe.")
                val copy = StickerPack(nextId++, user.id, source.nombre).also { stickerPacks += it }
                source.stickers.forEach { (_, file) -> copy.stickers += nextId++ to file }
                server.json(mapOf("ok" to true, "pack_id" to copy.id, "message" to "Paquete importado."))
            }
            else -> refused("Acción no válida")
        }
    }

    private fun fontFile(call: Call): MockResponse {
        val bytes = fontFiles[call.path.removePrefix("fuentes/")]?.invoke() ?: return server.notFound()
        return MockResponse().setHeader("Content-Type", "font/ttf").setBody(Buffer().write(bytes))
    }
}
