/*
 * The upload behind a private chat's attachments (sendPrivateAttachment) and previewed videos
 * (sendPendingVideo): while the file goes up as a multipart chat/enviar.php request, streamed from
 * its Uri, a temporary bubble shows it in the list with its upload's size; the bubble goes once
 * the server answers, and the refresh the caller schedules brings the stored message. It returns
 * null when the server took the file, or the text of the failure. Also here: the name a picked
 * Uri shows, the video a preview holds before it is sent, and the refresh a send asks of the open
 * private chat.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeMessageDto
import java.io.File
import java.net.URLConnection
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.Channel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** A picked or recorded video waiting in its preview until the user sends it. */
internal data class PendingNativeVideo(
    val uri: Uri,
    val filename: String,
    val message: String,
    val messageType: String,
    val viewOnce: Boolean,
    val deleteAfterSend: Boolean,
    val roundVideo: Boolean,
)

/** The refresh requests of each open private chat, by the peer's id. */
internal val nativePrivateChatRefreshRequests = HashMap<Int, Channel<Unit>>()

internal fun refreshPrivateChatAfterSend(conversationId: Int) {
    nativePrivateChatRefreshRequests[conversationId]?.trySend(Unit)
}

/** The file name the resolver gives a picked Uri, else its last path segment. */
internal fun nativeAttachmentDisplayName(context: Context, uri: Uri): String =
    runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "archivo"

/** The file part named `archivo`, streamed from the Uri and typed by the resolver or the name. */
internal fun nativeAttachmentPart(context: Context, uri: Uri, filename: String): MultipartBody.Part {
    val mime = context.contentResolver.getType(uri) ?: URLConnection.guessContentTypeFromName(filename) ?: "application/octet-stream"
    val size = AtomicLong(-1L)
    return MultipartBody.Part.createFormData("archivo", filename, SinfPreviewRequestBody(mime, size, context.contentResolver, uri, filename))
}

internal fun nativeTextPart(value: String): RequestBody = value.toRequestBody("text/plain".toMediaType())

internal suspend fun sendPrivateMediaInstant(
    context: Context,
    currentUserId: Int,
    conversationId: Int,
    selectedFont: MutableState<String>,
    messages: MutableState<List<NativeMessageDto>>,
    pendingUploadProgress: MutableState<Map<Int, Pair<Long, Long>>>,
    chatMode: MutableState<String>,
    replyMessage: MutableState<NativeMessageDto?>,
    remoteActivity: MutableState<String>,
    uri: Uri,
    filename: String,
    message: String,
    messageType: String,
    viewOnce: Boolean = false,
    deleteAfterSend: Boolean = false,
): String? {
    val part = nativeAttachmentPart(context, uri, filename)
    val temporaryId = -(System.nanoTime() % 1_000_000_000L).toInt().coerceAtLeast(1)
    val mime = part.body.contentType()?.toString().orEmpty()
    messages.value = messages.value + NativeMessageDto(
        id = temporaryId, emisor_id = currentUserId, usuario_id = currentUserId, receptor_id = conversationId, mensaje = message,
        tipo = if (mime.startsWith("video/")) "video" else "archivo", mime = mime, archivo = uri.toString(),
    )
    pendingUploadProgress.value = pendingUploadProgress.value + (temporaryId to (0L to part.body.contentLength()))
    try {
        val sent = ApiClient.api.sendPrivateAttachment(
            nativeTextPart(conversationId.toString()),
            nativeTextPart(message),
            nativeTextPart(messageType),
            nativeTextPart(chatMode.value),
            nativeTextPart(selectedFont.value),
            nativeTextPart(if (viewOnce || messageType.startsWith("ver_una_vez")) "1" else "0"),
            nativeTextPart((replyMessage.value?.id ?: 0).toString()),
            part,
        )
        if (!sent.ok) return sent.error ?: sent.message ?: "No se pudo enviar el archivo."
        // A recorded video kept only for this send goes once the server has it.
        if (deleteAfterSend && uri.scheme == "file") uri.path?.let { File(it).delete() }
        return null
    } finally {
        clearSendingActivity(conversationId)
        messages.value = messages.value.filterNot { it.id == temporaryId }
        pendingUploadProgress.value = pendingUploadProgress.value - temporaryId
    }
}
