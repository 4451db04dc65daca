/*
 * Posts an HTML payload to a conversation through the API, with the chosen font and a fixed "html"
 * type. On success it plays a short sound, closes the HTML creator dialog and passes every screen
 * state holder to refreshConversation. Any failure is written to the shared error state instead of
 * being thrown. The htmlSending flag brackets the whole sequence so the UI can show that a send is
 * in progress.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeCallDto
import app.sinfiltro.nativeapp.data.NativeDeletionRequestDto
import app.sinfiltro.nativeapp.data.NativeMessageDto
import app.sinfiltro.nativeapp.data.NativeModeProposalDto
import kotlinx.coroutines.sync.Mutex

internal suspend fun sendHtml(
    conversationId: Int,
    htmlPayload: String,
    htmlSending: MutableState<Boolean>,
    selectedFont: MutableState<String>,
    context: Context,
    showHtmlCreatorDialog: MutableState<Boolean>,
    refreshMutex: Mutex,
    isGroup: Boolean,
    diagnosticFirstGroupLoad: MutableState<Boolean>,
    lastObservedChatMessageId: MutableIntState,
    messages: MutableState<List<NativeMessageDto>>,
    chatSoundInitialized: MutableState<Boolean>,
    currentUserId: Int,
    stableMessageKeys: SnapshotStateMap<Int, Int>,
    remoteActivity: MutableState<String>,
    confidencialActivo: MutableState<Boolean>,
    confidencialDesbloqueado: MutableState<Boolean>,
    confidencialPalabra: MutableState<String>,
    eliminationMode: MutableState<String>,
    modeProposal: MutableState<NativeModeProposalDto?>,
    callsHistory: MutableState<List<NativeCallDto>>,
    solicitudChatRecibida: MutableState<Boolean>,
    solicitudChatEnviada: MutableState<Boolean>,
    deletionRequestsReceived: MutableState<Map<String, NativeDeletionRequestDto>>,
    deletionRequestsSent: MutableState<Map<String, NativeDeletionRequestDto>>,
    likedMessages: MutableState<Set<Int>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // The flag is set before the request and cleared only in finally, so it resets after success,
    // API failure and exception alike.
    htmlSending.value = true
    try {
        // The font is read from its state at call time, so the value selected when the user sends
        // is the one posted.
        val r = ApiClient.api.sendGroupMessage(conversationId, htmlPayload, selectedFont.value, "html")
        if (r.ok) {
            // runCatching keeps a playback failure from stopping the dialog close and the refresh;
            // create may return null, hence the safe calls.
            runCatching {
                val mp = MediaPlayer.create(context, R.raw.envio)
                // The player releases itself when playback completes, and no other reference to it
                // is kept.
                mp?.setOnCompletionListener { it.release() }
                mp?.start()
            }
            // The dialog closes only after a successful send and stays open on failure.
            showHtmlCreatorDialog.value = false
            // Because the refresh runs inside the try, its exceptions also end up in error, and
            // htmlSending stays true until it finishes.
            refreshConversation(refreshMutex, isGroup, conversationId, diagnosticFirstGroupLoad, lastObservedChatMessageId, messages, chatSoundInitialized, currentUserId, context, stableMessageKeys, remoteActivity, confidencialActivo, confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida, solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, likedMessages, error, loading)
        } else {
            // The server's error field is preferred, then its message, then a fixed fallback text.
            error.value = r.error ?: r.message ?: "No se pudo publicar el HTML."
        }
    } catch (e: Exception) {
        // The exception's message is shown, or a fixed fallback when the message is null.
        error.value = e.message ?: "Error al publicar el mensaje HTML."
    } finally {
        htmlSending.value = false
    }
}
