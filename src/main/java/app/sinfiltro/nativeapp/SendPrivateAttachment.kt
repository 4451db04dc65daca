/*
 * Sends one picked attachment in a private conversation from a coroutine, with the shared sending
 * flag set for the duration. It classifies the file as image or video by MIME type or file
 * extension and picks a message type. It then hands the upload to sendPrivateMediaInstant, which
 * returns null on success or a failure text. On success it advances the pending attachment queue;
 * on failure it keeps the URI pending and shows the error. In every case it schedules a chat
 * refresh.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.NativeMessageDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * On success the first element of pendingQueue is dropped, so uri is expected to be the head of
 * that queue.
 */
internal fun sendPrivateAttachment(
    scope: CoroutineScope,
    context: Context,
    conversationId: Int,
    currentUserId: Int,
    replyMessage: MutableState<NativeMessageDto?>,
    messages: MutableState<List<NativeMessageDto>>,
    pendingUploadProgress: MutableState<Map<Int, Pair<Long, Long>>>,
    chatMode: MutableState<String>,
    remoteActivity: MutableState<String>,
    selectedFont: MutableState<String>,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    pendingPrivateAttachmentUri: MutableState<Uri?>,
    draft: MutableState<String>,
    pendingQueue: MutableState<List<Uri>>,
    uri: Uri,
    viewOnce: Boolean,
    caption: String,
) {
    scope.launch {
        sending.value = true
        try {
            // Launched as its own coroutine, so the upload below does not wait for it.
            scope.launchSafely {
                markSendingActivity(conversationId)
            }
            val displayName = nativeAttachmentDisplayName(context, uri)
            // When the resolver knows no type, the generic binary fallback matches neither prefix,
            // and classification rests on the file extension alone.
            val mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream"
            val lowerName = displayName.lowercase()
            // The name is lowercased first, so "photo.JPG" with no MIME type still ends with
            // ".jpg" and counts as an image.
            val isImage = mimeType.startsWith("image/") || listOf(".jpg", ".jpeg", ".png", ".webp", ".gif", ".avif").any { lowerName.endsWith(it) }
            val isVideo = mimeType.startsWith("video/") || listOf(".mp4", ".webm", ".mov", ".m4v", ".avi").any { lowerName.endsWith(it) }
            // View-once only applies to images and videos; a view-once PDF falls through to
            // "normal".
            val messageType = when {
                viewOnce && isImage -> "ver_una_vez_foto"
                viewOnce && isVideo -> "ver_una_vez_video"
                else -> "normal"
            }
            val captionValue = caption.trim()
            val viewOnceMedia = viewOnce && (isImage || isVideo)

            val failure = sendPrivateMediaInstant(
                context = context,
                currentUserId = currentUserId,
                conversationId = conversationId,
                selectedFont = selectedFont,
                messages = messages,
                pendingUploadProgress = pendingUploadProgress,
                chatMode = chatMode,
                replyMessage = replyMessage,
                remoteActivity = remoteActivity,
                uri = uri,
                filename = displayName,
                message = captionValue,
                messageType = messageType,
                viewOnce = viewOnceMedia,
            )

            if (failure == null) {
                draft.value = ""
                replyMessage.value = null

                // With queue [a, b], remaining is [b] and b becomes the pending attachment; with
                // [a], remaining is empty, pending becomes null and the success message is shown.
                val remainingQueue = pendingQueue.value.drop(1)
                pendingQueue.value = remainingQueue
                pendingPrivateAttachmentUri.value = remainingQueue.getOrNull(0)

                if (remainingQueue.isEmpty()) {
                    error.value = "Archivo enviado."
                }
            } else {
                pendingPrivateAttachmentUri.value = uri
                error.value = failure
            }
        } catch (e: Exception) {
            // Keep the attachment pending so the user can retry
            pendingPrivateAttachmentUri.value = uri
            error.value = e.message ?: "No se pudo enviar el archivo."
        } finally {
            // Placed in finally so the refresh is scheduled after success, a returned failure or
            // an exception alike.
            scope.launchSafely {
                refreshPrivateChatAfterSend(conversationId)
            }
            sending.value = false
        }
    }
}
