/*
 * Streams the data behind a content Uri as an OkHttp request body, typed by the given MIME string
 * and sized from a shared mutable length reference.
 */
package app.sinfiltro.nativeapp

import android.content.ContentResolver
import android.net.Uri
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

internal class SinfPreviewRequestBody(
    private val mime: String,
    private val size: AtomicLong,
    private val resolver: ContentResolver,
    private val uri: Uri,
    private val fileName: String
) : RequestBody() {
    /**
     * An unparsable MIME string gives a null content type.
     */
    override fun contentType(): MediaType? = mime.toMediaTypeOrNull()
    /**
     * Reads the shared reference when called, so later updates to it are reported.
     */
    override fun contentLength(): Long = size.get()
    override fun writeTo(sink: BufferedSink) {
        // Each write opens a fresh stream, and a null stream becomes an IOException naming the
        // file.
        resolver.openInputStream(uri)?.use { it.copyTo(sink.outputStream()) }
            ?: throw IOException("No se pudo leer $fileName")
    }
}
