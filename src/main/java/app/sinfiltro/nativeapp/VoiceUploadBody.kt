/*
 * Streams a file as an OkHttp request body with a fixed media type, copying it to the sink in 8 KB
 * chunks so the whole file is never held in memory.
 */
package app.sinfiltro.nativeapp

import java.io.File
import java.io.FileInputStream

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink

internal class VoiceUploadBody(private val mediaType: MediaType, private val file: File) : RequestBody() {
    override fun contentType(): MediaType = mediaType
    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                // The copy stops when read returns -1 at end of stream. contentLength is read from
                // the file, so the file must not change during upload.
                if (read <= 0) break
                sink.write(buffer, 0, read)
            }
        }
    }
}
