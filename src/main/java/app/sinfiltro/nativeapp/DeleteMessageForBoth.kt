/*
 * Asks the server to delete one chosen message for both participants of a conversation, then
 * brings the local chat state in line with the answer. A pending answer only shows a notice and
 * reloads the conversation. A completed deletion marks the message as animating, waits, drops it
 * from the list, then reloads. Every reload goes through refreshConversation, which receives all
 * the shared state holders. A rejected response or a thrown exception ends in the error state
 * instead.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import app.sinfiltro.nativeapp.data.NativeCallDto
import app.sinfiltro.nativeapp.data.NativeDeletionRequestDto
import app.sinfiltro.nativeapp.data.NativeMessageDto
import app.sinfiltro.nativeapp.data.NativeModeProposalDto

/**
 * Only selectedMessage, menuAction, messages, animatingDeleteMessageIds and error are written
 * here; every other state holder is passed through unchanged to refreshConversation. Being
 * suspend, it must run in a coroutine.
 */
internal suspend fun deleteMessageForBoth(
    conversationId: Int,
    chosen: NativeMessageDto,
    selectedMessage: androidx.compose.runtime.MutableState<NativeMessageDto?>,
    menuAction: androidx.compose.runtime.MutableState<String>,
    refreshMutex: kotlinx.coroutines.sync.Mutex,
    isGroup: Boolean,
    diagnosticFirstGroupLoad: androidx.compose.runtime.MutableState<Boolean>,
    lastObservedChatMessageId: androidx.compose.runtime.MutableIntState,
    messages: androidx.compose.runtime.MutableState<List<NativeMessageDto>>,
    chatSoundInitialized: androidx.compose.runtime.MutableState<Boolean>,
    currentUserId: Int,
    context: Context,
    stableMessageKeys: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, Int>,
    remoteActivity: androidx.compose.runtime.MutableState<String>,
    confidencialActivo: androidx.compose.runtime.MutableState<Boolean>,
    confidencialDesbloqueado: androidx.compose.runtime.MutableState<Boolean>,
    confidencialPalabra: androidx.compose.runtime.MutableState<String>,
    eliminationMode: androidx.compose.runtime.MutableState<String>,
    modeProposal: androidx.compose.runtime.MutableState<NativeModeProposalDto?>,
    callsHistory: androidx.compose.runtime.MutableState<List<NativeCallDto>>,
    solicitudChatRecibida: androidx.compose.runtime.MutableState<Boolean>,
    solicitudChatEnviada: androidx.compose.runtime.MutableState<Boolean>,
    deletionRequestsReceived: androidx.compose.runtime.MutableState<Map<String, NativeDeletionRequestDto>>,
    deletionRequestsSent: androidx.compose.runtime.MutableState<Map<String, NativeDeletionRequestDto>>,
    likedMessages: androidx.compose.runtime.MutableState<Set<Int>>,
    error: androidx.compose.runtime.MutableState<String?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    animatingDeleteMessageIds: androidx.compose.runtime.MutableState<Set<Int>>
) {
    try {
        val api = app.sinfiltro.nativeapp.data.ApiClient.api
        val r = api.privateMessageAction(conversationId, "eliminar_mensaje", chosen.id, "para_ambos")
        // Either flag being true counts as success.
        if (r.ok || r.success) {
            // The selection is cleared in both success branches, before any delay or reload runs.
            selectedMessage.value = null
            // Pending means the deletion waits on the other user, so the local list is left
            // untouched and only a reload follows.
            if (r.pendiente) {
                menuAction.value = r.message ?: "Solicitud enviada al otro usuario."
                refreshConversation(refreshMutex, isGroup, conversationId, diagnosticFirstGroupLoad, lastObservedChatMessageId, messages, chatSoundInitialized, currentUserId, context, stableMessageKeys, remoteActivity, confidencialActivo, confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida, solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, likedMessages, error, loading)
            } else {
                // The id goes into the animating set first; being a set, a repeated id is not
                // duplicated.
                animatingDeleteMessageIds.value = animatingDeleteMessageIds.value + chosen.id
                // Let the delete animation play before the message leaves the list
                kotlinx.coroutines.delay(720)
                // Filtering by id drops every entry with that id, and is a no-op if the message is
                // already gone.
                messages.value = messages.value.filterNot { it.id == chosen.id }
                // The id leaves the animating set only after its row is removed, so the set keeps
                // no stale ids.
                animatingDeleteMessageIds.value = animatingDeleteMessageIds.value - chosen.id
                refreshConversation(refreshMutex, isGroup, conversationId, diagnosticFirstGroupLoad, lastObservedChatMessageId, messages, chatSoundInitialized, currentUserId, context, stableMessageKeys, remoteActivity, confidencialActivo, confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida, solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, likedMessages, error, loading)
            }
        } else {
            // A failed response leaves selection and list as they were.
            error.value = r.error ?: "No se pudo solicitar la eliminación."
        }
    } catch (e: Exception) {
        // Both refreshConversation calls are inside the try, so their exceptions land here too.
        error.value = e.message ?: "Error al eliminar."
    }
}
