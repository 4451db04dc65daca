/*
 * Draws the button row of a confirmation prompt for deleting a message, as a composable function
 * object. The class is built with the message to delete, the conversation's id and the chat
 * screen's shared state holders. Its invoke draws one or two text buttons. Each button first
 * clears the confirmation flag and the pending message so the prompt closes, then launches its
 * deletion action in the given scope, passing on the same state holders for that action to update.
 * The second button appears only in one-to-one conversations.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.sinfiltro.nativeapp.data.NativeCallDto
import app.sinfiltro.nativeapp.data.NativeDeletionRequestDto
import app.sinfiltro.nativeapp.data.NativeMessageDto
import app.sinfiltro.nativeapp.data.NativeModeProposalDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Implementing the composable function type lets an instance be passed wherever composable content
 * is expected. Every constructor value is captured once, so chosen stays fixed for the life of the
 * instance.
 */
internal class NativeDeleteMessageConfirmButtons(
private val scope: CoroutineScope,
private val isGroup: Boolean,
private val chosen: NativeMessageDto,
private val conversationId: Int,
private val animatingDeleteMessageIds: MutableState<Set<Int>>,
private val messages: MutableState<List<NativeMessageDto>>,
private val refreshMutex: Mutex,
private val diagnosticFirstGroupLoad: MutableState<Boolean>,
private val lastObservedChatMessageId: MutableIntState,
private val chatSoundInitialized: MutableState<Boolean>,
private val currentUserId: Int,
private val context: Context,
private val stableMessageKeys: SnapshotStateMap<Int, Int>,
private val confidencialActivo: MutableState<Boolean>,
private val confidencialDesbloqueado: MutableState<Boolean>,
private val confidencialPalabra: MutableState<String>,
private val eliminationMode: MutableState<String>,
private val modeProposal: MutableState<NativeModeProposalDto?>,
private val callsHistory: MutableState<List<NativeCallDto>>,
private val solicitudChatRecibida: MutableState<Boolean>,
private val solicitudChatEnviada: MutableState<Boolean>,
private val deletionRequestsReceived: MutableState<Map<String, NativeDeletionRequestDto>>,
private val deletionRequestsSent: MutableState<Map<String, NativeDeletionRequestDto>>,
private val error: MutableState<String?>,
private val loading: MutableState<Boolean>,
private val deleteMessageConfirm: MutableState<Boolean>,
private val pendingDeleteMessage: MutableState<NativeMessageDto?>,
private val selectedMessage: MutableState<NativeMessageDto?>,
private val remoteActivity: MutableState<String>,
private val likedMessages: MutableState<Set<Int>>,
private val menuAction: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each onClick lambda is remembered against a list of constructor values and is rebuilt
        // only when one of those keys changes. Holders that are not keys are used as captured when
        // the lambda was last built.
        Row {
            // Closes the confirmation and runs the deletion in the background
            TextButton(
                onClick = remember(scope, isGroup, chosen, conversationId, animatingDeleteMessageIds, messages, refreshMutex, diagnosticFirstGroupLoad, lastObservedChatMessageId, chatSoundInitialized, currentUserId, context, stableMessageKeys, confidencialActivo, confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida, solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, error, loading) {
                    {
                        // The message to delete comes from chosen, not from pendingDeleteMessage,
                        // so clearing the pending value here does not change which message the
                        // launched block acts on.
                        deleteMessageConfirm.value = false
                        pendingDeleteMessage.value = null
                        // The deletion runs in a coroutine started from scope rather than inside
                        // the click handler, so the prompt state above is already reset when the
                        // work begins.
                        scope.launchSafely {
                            // deleteMessageBlock builds the action from the captured values, and
                            // the trailing call runs it inside the launched coroutine.
                            deleteMessageBlock(isGroup, chosen, conversationId, animatingDeleteMessageIds, selectedMessage, messages, refreshMutex, diagnosticFirstGroupLoad, lastObservedChatMessageId, chatSoundInitialized, currentUserId, context, stableMessageKeys, remoteActivity, confidencialActivo, confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida, solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, likedMessages, error, loading)()
                        }
                    }
                },
            ) {
                // The label is chosen from isGroup, so this first button is built the same way for
                // group and one-to-one chats.
                DeleteForMeButtonLabel(isGroup)
            }
            // In a group chat the row holds only the first button.
            if (!isGroup) {
                TextButton(
                    onClick = remember(scope, conversationId, chosen, refreshMutex, isGroup, diagnosticFirstGroupLoad, lastObservedChatMessageId, messages, chatSoundInitialized, currentUserId, context, stableMessageKeys, confidencialActivo, confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida, solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, error, loading, animatingDeleteMessageIds) {
                        {
                            deleteMessageConfirm.value = false
                            pendingDeleteMessage.value = null
                            // This follows the same order as the first button: prompt state is
                            // cleared first, then the menu-based deletion is launched. menuAction
                            // is passed only to this action.
                            scope.launchSafely {
                                deleteMessageForBothBlock(conversationId, chosen, selectedMessage, menuAction, refreshMutex, isGroup, diagnosticFirstGroupLoad, lastObservedChatMessageId, messages, chatSoundInitialized, currentUserId, context, stableMessageKeys, remoteActivity, confidencialActivo, confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida, solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, likedMessages, error, loading, animatingDeleteMessageIds)()
                            }
                        }
                    },
                ) {
                    // deleteButtonLabel takes no arguments, unlike the first button's label.
                    deleteButtonLabel()
                }
            }
        }
    }
}
