/*
 * Accepts a received request to delete a message for both chat participants, acting as a
 * no-argument function that a UI handler can call directly. It posts the acceptance to the server,
 * plays the delete animation and removes the message locally, then reloads the chat through
 * refresh. deletionRequestBusyIdState is a shared single-flight guard: it holds the request id
 * while the call runs and returns to 0 on every outcome.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

/**
 * Most of these state holders are only forwarded to refresh after a successful acceptance; just
 * the busy id, message list, animation set and error are written here directly.
 */
internal class AcceptDeletionRequestAction(
    private val requestId: Int,
    private val scope: CoroutineScope,
    private val deletionRequestBusyIdState: MutableIntState,
    private val conversationId: Int,
    private val receivedDeletionRequest: NativeDeletionRequestDto,
    private val animatingDeleteMessageIdsState: MutableState<Set<Int>>,
    private val messagesState: MutableState<List<NativeMessageDto>>,
    private val refreshMutex: Mutex,
    private val isGroup: Boolean,
    private val diagnosticFirstGroupLoadState: MutableState<Boolean>,
    private val lastObservedChatMessageIdState: MutableIntState,
    private val chatSoundInitializedState: MutableState<Boolean>,
    private val currentUserId: Int,
    private val context: Context,
    private val stableMessageKeys: SnapshotStateMap<Int, Int>,
    private val remoteActivityState: MutableState<String>,
    private val confidencialActivoState: MutableState<Boolean>,
    private val confidencialDesbloqueadoState: MutableState<Boolean>,
    private val confidencialPalabraState: MutableState<String>,
    private val eliminationModeState: MutableState<String>,
    private val modeProposalState: MutableState<NativeModeProposalDto?>,
    private val callsHistoryState: MutableState<List<NativeCallDto>>,
    private val solicitudChatRecibidaState: MutableState<Boolean>,
    private val solicitudChatEnviadaState: MutableState<Boolean>,
    private val deletionRequestsReceivedState: MutableState<Map<String, NativeDeletionRequestDto>>,
    private val deletionRequestsSentState: MutableState<Map<String, NativeDeletionRequestDto>>,
    private val likedMessagesState: MutableState<Set<Int>>,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Ignores the call while any deletion request is already in flight (busy id nonzero) or
        // when the id is not positive, so two acceptances never overlap.
        if (deletionRequestBusyIdState.intValue != 0 || requestId <= 0) return
        // The busy id is set before launching, so a second invoke in the same frame already sees a
        // nonzero value and returns.
        deletionRequestBusyIdState.intValue = requestId
        scope.launchSafely {
            try {
                val response = ApiClient.api.privateChatControl(
                    userId = conversationId,
                    action = "responder_solicitud_eliminacion",
                    response = "aceptar",
                    requestId = requestId,
                )
                // Counts as failure only when both ok and success are false. The error text falls
                // back from error to message to a fixed string.
                if (!response.ok && !response.success) {
                    errorState.value = response.error ?: response.message ?: "No se pudo eliminar el mensaje para ambos."
                } else {
                    val messageId = receivedDeletionRequest.mensaje_id
                    // A non-positive mensaje_id skips the local removal, but refresh still runs.
                    if (messageId > 0) {
                        // Each set is replaced rather than mutated, so Compose observers see a new
                        // value and can start the animation for this id.
                        animatingDeleteMessageIdsState.value = animatingDeleteMessageIdsState.value + messageId
                        // Let the delete animation play before dropping the message
                        delay(720)
                        // Drops every message carrying that id, then clears its animation flag so
                        // the set does not keep stale ids.
                        messagesState.value = messagesState.value.filterNot { message -> message.id == messageId }
                        animatingDeleteMessageIdsState.value = animatingDeleteMessageIdsState.value - messageId
                    }
                    // Runs only after a successful response and reloads every forwarded state
                    // holder, including both deletion-request maps.
                    refreshConversation(
                        refreshMutex, isGroup, conversationId, diagnosticFirstGroupLoadState, lastObservedChatMessageIdState,
                        messagesState, chatSoundInitializedState, currentUserId, context, stableMessageKeys,
                        remoteActivityState, confidencialActivoState, confidencialDesbloqueadoState, confidencialPalabraState,
                        eliminationModeState, modeProposalState, callsHistoryState, solicitudChatRecibidaState, solicitudChatEnviadaState,
                        deletionRequestsReceivedState, deletionRequestsSentState, likedMessagesState, errorState, loadingState,
                    )
                }
            } catch (e: Exception) {
                // Exceptions from the server call or from refresh end up here, with a fixed
                // fallback when the exception has no message.
                errorState.value = e.message ?: "No se pudo responder la solicitud."
            } finally {
                // Runs after success, rejection and exceptions alike, so the accept action is
                // never left locked.
                deletionRequestBusyIdState.intValue = 0
            }
        }
    }
}
