/*
 * Rejects an incoming chat request for one conversation by sending a "rechazar" decision to the
 * private chat control endpoint, then reloads the conversation so the screen state matches the
 * server. Every state holder is passed only to be handed on to refreshConversation, and errorState
 * carries any failure text.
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

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex

/**
 * The reload runs only after the server accepts the rejection, so a refused request leaves every
 * state holder except errorState as it was.
 */
internal suspend fun rejectChatRequest(
    conversationId: Int,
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
    errorState: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // A failure of the request or the refresh shows its message; a cancellation goes on.
    runCatching {
        val response = ApiClient.api.privateChatControl(conversationId, action = "responder_solicitud_chat", decision = "rechazar")
        // The response counts as failed only when both ok and success are false; either flag being
        // true is enough to go on to the reload.
        if (!response.ok && !response.success) {
            // The server's own error text is preferred, with a fixed message when it sends none.
            errorState.value = response.error ?: "Error al rechazar."
        } else {
            // The same mutex and state holders go to refreshConversation, so the reload writes
            // into the state the caller shows.
            refreshConversation(refreshMutex, isGroup, conversationId, diagnosticFirstGroupLoad, lastObservedChatMessageId, messages, chatSoundInitialized, currentUserId, context, stableMessageKeys, remoteActivity, confidencialActivo, confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida, solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, likedMessages, errorState, loading)
        }
    }.onFailure { if (it is CancellationException) throw it; errorState.value = it.message ?: "Error al rechazar." }
}
