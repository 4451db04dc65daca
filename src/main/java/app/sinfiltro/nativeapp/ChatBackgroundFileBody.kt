/*
 * Request body that streams a content Uri into the upload only when OkHttp writes it.
 */
package app.sinfiltro.nativeapp

import android.content.ContentResolver
import android.net.Uri

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import okio.BufferedSink

class ChatBackgroundFileBody(
    private val mime: String,
    private val resolver: ContentResolver,
    private val uri: Uri
) : RequestBody() {
    override fun contentType() = mime.toMediaTypeOrNull()

    override fun writeTo(sink: BufferedSink) {
        // A null stream writes nothing, which leaves the part empty.
        resolver.openInputStream(uri)?.use { input ->
            input.copyTo(sink.outputStream())
        }
    }
}
