/*
 * Asks the server to ignore one message in a private conversation with the action
 * "ignorar_mensaje", then reloads the conversation through refresh and clears the selected
 * message. Most of the parameters are state holders passed only so refresh can update them.
 * Failures, whether reported by the server or thrown, are written to error.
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

internal suspend fun ignoreChatMessage(
    conversationId: Int,
    chosen: NativeMessageDto,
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
    selectedMessage: MutableState<NativeMessageDto?>,
) {
    try {
        val r = ApiClient.api.privateMessageAction(conversationId, "ignorar_mensaje", chosen.id)
        // The call counts as successful when either ok or success is true. Only when both are
        // false is the server's error shown, or a default text if it sent none. Returning here
        // leaves selectedMessage set.
        if (!r.ok && !r.success) {
            error.value = r.error ?: "No se pudo ignorar el mensaje."
            return
        }
        // Reload the conversation so the ignored message disappears before closing the menu
        refreshConversation(refreshMutex, isGroup, conversationId, diagnosticFirstGroupLoad, lastObservedChatMessageId, messages, chatSoundInitialized, currentUserId, context, stableMessageKeys, remoteActivity, confidencialActivo, confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida, solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, likedMessages, error, loading)
        // This is cleared only after refresh has finished, so the selection closes once the
        // reloaded list is in place.
        selectedMessage.value = null
    } catch (e: Exception) {
        // Any exception from the action or from refresh ends up here. In that case selectedMessage
        // is not cleared.
        error.value = e.message ?: "Error al ignorar."
    }
}
