/*
 * Files of the stand-in backend: what the app uploads is kept in memory and served back from
 * /uploads/<folder>/<file> with its content type, honouring a `Range: bytes=a-b` header (players
 * and frame grabbers read media in pieces). `put` returns the absolute URL on this server.
 * `putProtected` keeps a protected file: its URL ends in .sin, it is never served as stored, and
 * reproductor/reproductor.php hands it out only SINF-encrypted (Sinf.kt). Chat files go only to a
 * signed-in user.
 */
package app.sinfiltro.stubs.server

import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class Media(private val server: StubServer) {
    private class Stored(val contentType: String, val bytes: ByteArray)

    private val files = HashMap<String, Stored>()
    private var counter = 0

    init {
        server.route("uploads/*", ::serve)
    }

    /** Stores the bytes under a fresh name in the folder, keeping the file's extension. */
    fun put(folder: String, upload: Upload): String {
        counter += 1
        val extension = upload.fileName.substringAfterLast('.', "bin")
        val path = "uploads/$folder/${counter}_${System.nanoTime()}.$extension"
        files[path] = Stored(upload.contentType, upload.bytes)
        return server.origin + path
    }

    fun putProtected(folder: String, upload: Upload): String = put(folder, Upload("${upload.fileName}.sin", upload.contentType, upload.bytes))

    fun bytes(url: String): ByteArray? = files[url.removePrefix(server.origin).substringBefore('?')]?.bytes

    fun contentType(url: String): String? = files[url.removePrefix(server.origin).substringBefore('?')]?.contentType

    internal fun serve(call: Call): MockResponse {
        val stored = files[call.path]?.takeUnless { call.path.endsWith(".sin") } ?: return server.notFound()
        if (call.path.startsWith("uploads/chat") && call.user == null) return server.unauthorized()
        val range = Regex("""bytes=(\d*)-(\d*)""").find(call.request.getHeader("Range").orEmpty())
        val size = stored.bytes.size
        val response = MockResponse().setHeader("Content-Type", stored.contentType).setHeader("Accept-Ranges", "bytes")
        if (range == null) return response.setBody(Buffer().write(stored.bytes))
        val start = range.groupValues[1].toIntOrNull() ?: (size - (range.groupValues[2].toIntOrNull() ?: size))
        val end = if (range.groupValues[1].isEmpty()) size - 1 else (range.groupValues[2].toIntOrNull() ?: (size - 1)).coerceAtMost(size - 1)
        if (start >= size || start > end) return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */$size")
        return response.setResponseCode(206)
            .setHeader("Content-Range", "bytes $start-$end/$size")
            .setBody(Buffer().write(stored.bytes, start, end - start + 1))
    }
}
