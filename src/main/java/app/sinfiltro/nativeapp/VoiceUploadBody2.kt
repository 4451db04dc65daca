/*
 * Sends a file as a streamed OkHttp request body with the given media type, reading and writing 8
 * KB at a time.
 */
package app.sinfiltro.nativeapp

import java.io.File
import java.io.FileInputStream

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink

internal class VoiceUploadBody2(private val mediaType: MediaType, private val file: File) : RequestBody() {
    override fun contentType(): MediaType = mediaType
    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                // End of stream makes read return -1, which ends the copy. The declared length
                // comes from file.length(), so the file must stay unchanged while it is written.
                if (read <= 0) break
                sink.write(buffer, 0, read)
            }
        }
    }
}
