/*
 * Sends the head of a group's picked attachment queue through chatgrupales/grupo_subir.php, as
 * an image, a video or a plain file by its type, with the composer's text as caption, its font,
 * the quoted message and the view-once flag. On success the queue moves on (the next attachment
 * becomes the pending one, or "Archivo enviado." shows once it is empty) and the caption and the
 * quote clear; on failure the attachment stays pending with the server's error. Returns whether
 * the server took it, so the caller refreshes the thread.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeMessageDto
import org.json.JSONObject

internal suspend fun sendGroupAttachment(
    context: Context,
    groupId: Int,
    uri: Uri,
    viewOnce: Boolean,
    selectedFont: MutableState<String>,
    replyMessage: MutableState<NativeMessageDto?>,
    draft: MutableState<String>,
    pendingQueue: MutableState<List<Uri>>,
    pendingAttachmentUri: MutableState<Uri?>,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
): Boolean {
    sending.value = true
    try {
        val filename = nativeAttachmentDisplayName(context, uri)
        val part = nativeAttachmentPart(context, uri, filename)
        val kind = when (part.body.contentType()?.type) {
            "image" -> "imagen"
            "video" -> "video"
            else -> "archivo"
        }
        val reply = replyMessage.value
        val replyId = nativeTextPart((reply?.id ?: 0).toString())
        val answer = JSONObject(
            ApiClient.api.uploadGroupAttachment(
                nativeTextPart(groupId.toString()), nativeTextPart(kind), nativeTextPart("0"), nativeTextPart(draft.value.trim()),
                nativeTextPart(if (viewOnce && kind != "archivo") "1" else "0"), nativeTextPart(selectedFont.value), nativeTextPart("[]"),
                replyId, replyId, replyId, nativeTextPart(reply?.nombre.orEmpty()), nativeTextPart(reply?.mensaje.orEmpty()), part,
            ).string(),
        )
        if (!answer.optBoolean("ok")) {
            error.value = answer.optString("error").ifBlank { "No se pudo enviar el archivo." }
            return false
        }
        draft.value = ""
        replyMessage.value = null
        pendingQueue.value = pendingQueue.value.drop(1)
        pendingAttachmentUri.value = pendingQueue.value.firstOrNull()
        if (pendingQueue.value.isEmpty()) error.value = "Archivo enviado."
        return true
    } catch (e: Exception) {
        error.value = e.message ?: "No se pudo enviar el archivo."
        return false
    } finally {
        sending.value = false
    }
}
