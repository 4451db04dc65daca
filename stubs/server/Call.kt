/*
 * One parsed request of the stand-in backend: its path without the leading slash (a doubled slash
 * folded), the query, the form fields of a urlencoded or multipart body, the uploaded files, and
 * the signed-in user found through the session cookie.
 */
package app.sinfiltro.stubs.server

import java.net.URLDecoder
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.RecordedRequest

class Upload(val fileName: String, val contentType: String, val bytes: ByteArray)

class Call(val request: RecordedRequest, server: StubServer) {
    val method: String = request.method ?: "GET"
    val path: String = (request.requestUrl?.encodedPath ?: "/").replace(Regex("/{2,}"), "/").trimStart('/')
    val query: Map<String, String> = request.requestUrl?.let { url ->
        url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() }
    }.orEmpty()
    val form = HashMap<String, String>()
    val files = HashMap<String, Upload>()
    val sessionId: String? = request.getHeader("Cookie")?.split(';')
        ?.map { it.trim() }
        ?.firstOrNull { it.startsWith("${Users.COOKIE}=") }
        ?.substringAfter('=')
    val user: User? = server.users.bySession(sessionId)

    init {
        val type = request.getHeader("Content-Type").orEmpty()
        if (type.startsWith("application/x-www-form-urlencoded")) {
            request.body.readUtf8().split('&').filter { it.isNotEmpty() }.forEach { pair ->
                form[decode(pair.substringBefore('='))] = decode(pair.substringAfter('=', ""))
            }
        } else if (type.startsWith("multipart/")) {
            val boundary = type.toMediaTypeOrNull()?.parameter("boundary").orEmpty()
            MultipartReader(request.body, boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = Regex("""name="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                    val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                    val bytes = part.body.readByteArray()
                    if (fileName == null) {
                        form[name] = String(bytes, Charsets.UTF_8)
                    } else {
                        files[name] = Upload(fileName, part.headers["Content-Type"] ?: "application/octet-stream", bytes)
                    }
                }
            }
        }
    }

    /** A form field, else a query parameter, else "". */
    fun param(name: String): String = form[name] ?: query[name] ?: ""

    fun int(name: String): Int = param(name).trim().toIntOrNull() ?: 0

    private fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")
}
