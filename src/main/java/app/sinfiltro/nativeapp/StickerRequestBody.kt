/*
 * Streams a sticker file as an OkHttp request body, opening the file anew on every writeTo call.
 */
package app.sinfiltro.nativeapp

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class StickerRequestBody(
    private val stickerMime: String,
    private val file: File
) : RequestBody() {
    /**
     * An unparseable MIME string yields a null content type.
     */
    override fun contentType() = stickerMime.toMediaTypeOrNull()
    override fun contentLength() = file.length()
    override fun writeTo(sink: BufferedSink) {
        file.inputStream().use { input ->
            input.copyTo(sink.outputStream())
        }
    }
}
