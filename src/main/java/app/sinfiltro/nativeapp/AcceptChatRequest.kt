/*
 * Accepts a pending incoming chat request and, once the server confirms it, reloads the
 * conversation's screen state. The one function sends the acceptance to the private chat control
 * endpoint. On success it forwards every state holder it was given, unchanged, to refresh. On a
 * negative reply, or a request that fails, it writes only the shared error text. Refresh never runs
 * unless the server has reported success.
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
 * Apart from error in the failure branch, none of these state holders is written here; they exist
 * to be passed through to refresh, so the caller must supply the same instances its screen reads.
 */
internal suspend fun acceptChatRequest(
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
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // A failed request or refresh shows its message like an error response; a cancellation goes on.
    runCatching {
        // The conversation id selects which request is answered, while the action and decision
        // values are sent as fixed literal strings.
        val response = ApiClient.api.privateChatControl(
            userId = conversationId,
            action = "responder_solicitud_chat",
            decision = "aceptar",
        )
        // Either flag counts as success, so a reply with ok false but success true still triggers
        // the reload.
        if (response.ok || response.success) {
            // The same refreshMutex and conversation id are passed on, so this reload works on
            // exactly the state and lock the caller uses for its other refreshes.
            refreshConversation(
                conversationId = conversationId,
                isGroup = isGroup,
                refreshMutex = refreshMutex,
                diagnosticFirstGroupLoad = diagnosticFirstGroupLoad,
                lastObservedChatMessageId = lastObservedChatMessageId,
                messages = messages,
                chatSoundInitialized = chatSoundInitialized,
                currentUserId = currentUserId,
                context = context,
                stableMessageKeys = stableMessageKeys,
                remoteActivity = remoteActivity,
                confidencialActivo = confidencialActivo,
                confidencialDesbloqueado = confidencialDesbloqueado,
                confidencialPalabra = confidencialPalabra,
                eliminationMode = eliminationMode,
                modeProposal = modeProposal,
                callsHistory = callsHistory,
                solicitudChatRecibida = solicitudChatRecibida,
                solicitudChatEnviada = solicitudChatEnviada,
                deletionRequestsReceived = deletionRequestsReceived,
                deletionRequestsSent = deletionRequestsSent,
                likedMessages = likedMessages,
                error = error,
                loading = loading,
            )
        } else {
            // When neither flag is set and the reply carries no error text, this fixed message is
            // shown instead; loading is left as it was.
            error.value = response.error ?: "Error al aceptar."
        }
    }.onFailure { if (it is CancellationException) throw it; error.value = it.message ?: "Error al aceptar." }
}
