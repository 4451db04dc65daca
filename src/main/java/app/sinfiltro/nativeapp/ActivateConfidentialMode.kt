/*
 * Turns on confidential mode for one conversation by sending the chosen word to the server, then
 * updates the Compose state holders the caller passes in. On success it marks the mode active but
 * locked, stores the word, closes the dialog, posts a menu notice and reloads the conversation
 * through refreshConversation. On a refusal or an exception it only writes an error string. The
 * busy flag is raised before the request and lowered after every outcome.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeCallDto
import app.sinfiltro.nativeapp.data.NativeDeletionRequestDto
import app.sinfiltro.nativeapp.data.NativeMessageDto
import app.sinfiltro.nativeapp.data.NativeModeProposalDto
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

internal suspend fun activateConfidentialMode(
    conversationId: Int,
    fullWord: String,
    confidentialBusy: MutableState<Boolean>,
    confidencialActivo: MutableState<Boolean>,
    confidencialDesbloqueado: MutableState<Boolean>,
    confidencialPalabra: MutableState<String>,
    showConfidentialDialog: MutableState<Boolean>,
    menuAction: MutableState<String>,
    refreshMutex: Mutex,
    isGroup: Boolean,
    diagnosticFirstGroupLoad: MutableState<Boolean>,
    lastObservedChatMessageId: MutableIntState,
    messages: MutableState<List<NativeMessageDto>>,
    chatSoundInitialized: MutableState<Boolean>,
    currentUserId: Int,
    context: Context,
    stableMessageKeys: SnapshotStateMap<Int, Int>,
    remoteActivity: MutableState<String>,
    eliminationMode: MutableState<String>,
    modeProposal: MutableState<NativeModeProposalDto?>,
    callsHistory: MutableState<List<NativeCallDto>>,
    solicitudChatRecibida: MutableState<Boolean>,
    solicitudChatEnviada: MutableState<Boolean>,
    deletionRequestsReceived: MutableState<Map<String, NativeDeletionRequestDto>>,
    deletionRequestsSent: MutableState<Map<String, NativeDeletionRequestDto>>,
    likedMessages: MutableState<Set<Int>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>

) {
    // Set before the network call so the caller can tell a request is in flight; the finally block
    // clears it on every path, including thrown exceptions.
    confidentialBusy.value = true
    try {
        // The body is read as a string and parsed as JSON, so a malformed body throws and lands in
        // the catch block.
        val resp = JSONObject(ApiClient.api.activatePrivateConfidential(userId = conversationId, word = fullWord).string())
        // optBoolean gives false when "ok" is missing or not a boolean, so such responses take the
        // error branch.
        if (resp.optBoolean("ok")) {
            confidencialActivo.value = true
            // A freshly activated mode starts locked, not unlocked.
            confidencialDesbloqueado.value = false
            // Keeps the server's "palabra" when present, otherwise the word that was sent.
            confidencialPalabra.value = resp.optString("palabra", fullWord)
            showConfidentialDialog.value = false
            menuAction.value = "Modo confidencial activado."
            // Runs only after the local flags are set and receives the same confidential state
            // holders it just changed.
            refreshConversation(refreshMutex, isGroup, conversationId, diagnosticFirstGroupLoad, lastObservedChatMessageId, messages, chatSoundInitialized, currentUserId, context, stableMessageKeys, remoteActivity, confidencialActivo, confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida, solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, likedMessages, error, loading)
        } else {
            error.value = resp.optString("error", "No se pudo activar Confidencial.")
        }
    } catch (exception: Exception) {
        // An exception with a null message falls back to the default text.
        error.value = exception.message ?: "No se pudo activar Confidencial."
    } finally {
        confidentialBusy.value = false
    }
}
