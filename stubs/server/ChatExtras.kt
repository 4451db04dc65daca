/*
 * The chat's fonts and stickers in the stand-in backend. fuentes/fuentes.php lists the font
 * catalogue as a top-level JSON array of {nombre, archivo}; /fuentes/<archivo> serves each file,
 * a copy of a font this machine has (Debian's fonts-dejavu-core) under the catalogue's name, or
 * the bytes a test put in `fontFiles`.
 */
package app.sinfiltro.stubs.server

import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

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
    }

    private fun fontFile(call: Call): MockResponse {
        val bytes = fontFiles[call.path.removePrefix("fuentes/")]?.invoke() ?: return server.notFound()
        return MockResponse().setHeader("Content-Type", "font/ttf").setBody(Buffer().write(bytes))
    }
}
