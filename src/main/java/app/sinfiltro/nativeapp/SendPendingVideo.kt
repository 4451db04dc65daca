/*
 * Sends a previewed video (plain, view once or round) in a private conversation through
 * sendPrivateMediaInstant, with the shared sending flag set meanwhile. On success the composer
 * empties, the preview closes and a notice tells which kind went; on failure the preview stays
 * with the error.
 */
package app.sinfiltro.nativeapp

import android.content.Context

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.NativeMessageDto

import kotlin.Pair

internal suspend fun sendPendingVideo(
    pending: PendingNativeVideo,
    sendingState: MutableState<Boolean>,
    context: Context,
    currentUserId: Int,
    conversationId: Int,
    selectedFont: MutableState<String>,
    messages: MutableState<List<NativeMessageDto>>,
    pendingUploadProgress: MutableState<Map<Int, Pair<Long, Long>>>,
    chatMode: MutableState<String>,
    replyMessage: MutableState<NativeMessageDto?>,
    remoteActivity: MutableState<String>,
    draft: MutableState<String>,
    errorState: MutableState<String?>,
    pendingVideo: MutableState<PendingNativeVideo?>,
) {
    sendingState.value = true
    try {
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
            uri = pending.uri,
            filename = pending.filename,
            message = pending.message,
            messageType = pending.messageType,
            viewOnce = pending.viewOnce,
            deleteAfterSend = pending.deleteAfterSend,
        )
        if (failure == null) {
            draft.value = ""
            errorState.value = when {
                pending.roundVideo -> "Vídeo circular enviado."
                pending.viewOnce -> "Vídeo enviado para ver una vez."
                else -> "Vídeo enviado."
            }
            pendingVideo.value = null
        } else {
            errorState.value = failure
        }
    } catch (e: Exception) {
        errorState.value = e.message ?: "No se pudo enviar el vídeo."
    } finally {
        sendingState.value = false
    }
}
