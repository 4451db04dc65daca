/*
 * What the buttons of a message's delete prompt run and show (NativeDeleteMessageConfirmButtons). The
 * first button deletes the message for the user alone ("para mí" in a private chat, or from the
 * group through eliminar_mensaje.php) as a batch of one; the second, in private chats only, asks
 * to delete it for both, which may wait for the peer's answer.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.sinfiltro.nativeapp.data.NativeCallDto
import app.sinfiltro.nativeapp.data.NativeDeletionRequestDto
import app.sinfiltro.nativeapp.data.NativeMessageDto
import app.sinfiltro.nativeapp.data.NativeModeProposalDto
import kotlinx.coroutines.sync.Mutex

/**
 * Builds a suspend lambda without running anything; the caller invokes it later, and each state is
 * read at that moment. The arguments go to deleteSelectedMessages by position and in a different
 * order from this function's own parameters, and many share a type (several
 * MutableState<Boolean>), so reordering either list can swap states without a compile error.
 * selectedMessage is cleared before the deletion starts, so the chosen message is no longer marked
 * while the request runs.
 */
internal fun deleteMessageBlock(
    isGroup: Boolean, chosen: NativeMessageDto, conversationId: Int, animatingDeleteMessageIds: MutableState<Set<Int>>,
    selectedMessage: MutableState<NativeMessageDto?>, messages: MutableState<List<NativeMessageDto>>, refreshMutex: Mutex,
    diagnosticFirstGroupLoad: MutableState<Boolean>, lastObservedChatMessageId: MutableIntState, chatSoundInitialized: MutableState<Boolean>,
    currentUserId: Int, context: Context, stableMessageKeys: SnapshotStateMap<Int, Int>, remoteActivity: MutableState<String>,
    confidencialActivo: MutableState<Boolean>, confidencialDesbloqueado: MutableState<Boolean>, confidencialPalabra: MutableState<String>,
    eliminationMode: MutableState<String>, modeProposal: MutableState<NativeModeProposalDto?>, callsHistory: MutableState<List<NativeCallDto>>,
    solicitudChatRecibida: MutableState<Boolean>, solicitudChatEnviada: MutableState<Boolean>,
    deletionRequestsReceived: MutableState<Map<String, NativeDeletionRequestDto>>, deletionRequestsSent: MutableState<Map<String, NativeDeletionRequestDto>>,
    likedMessages: MutableState<Set<Int>>, error: MutableState<String?>, loading: MutableState<Boolean>,
): suspend () -> Unit = {
    selectedMessage.value = null
    // The one message goes as a batch of its own; the batch's selection and summary stay local.
    deleteSelectedMessages(
        listOf(chosen.id), isGroup, conversationId, animatingDeleteMessageIds, messages, refreshMutex, diagnosticFirstGroupLoad,
        lastObservedChatMessageId, chatSoundInitialized, currentUserId, context, stableMessageKeys, remoteActivity, confidencialActivo,
        confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida,
        solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, likedMessages, error, loading,
        mutableStateOf(emptySet()), mutableStateOf(""),
    )
}

/**
 * Also only returns a lambda. It forwards its parameters in exactly the order they are declared
 * here. It passes the whole message rather than its id, and it hands selectedMessage and
 * menuAction on instead of clearing them itself, leaving their handling to deleteMessageForBoth.
 * As in deleteMessageBlock, the arguments are positional and several share a type, so the order of
 * this list must keep matching the callee's.
 */
internal fun deleteMessageForBothBlock(
    conversationId: Int, chosen: NativeMessageDto, selectedMessage: MutableState<NativeMessageDto?>, menuAction: MutableState<String>,
    refreshMutex: Mutex, isGroup: Boolean, diagnosticFirstGroupLoad: MutableState<Boolean>, lastObservedChatMessageId: MutableIntState,
    messages: MutableState<List<NativeMessageDto>>, chatSoundInitialized: MutableState<Boolean>, currentUserId: Int, context: Context,
    stableMessageKeys: SnapshotStateMap<Int, Int>, remoteActivity: MutableState<String>, confidencialActivo: MutableState<Boolean>,
    confidencialDesbloqueado: MutableState<Boolean>, confidencialPalabra: MutableState<String>, eliminationMode: MutableState<String>,
    modeProposal: MutableState<NativeModeProposalDto?>, callsHistory: MutableState<List<NativeCallDto>>, solicitudChatRecibida: MutableState<Boolean>,
    solicitudChatEnviada: MutableState<Boolean>, deletionRequestsReceived: MutableState<Map<String, NativeDeletionRequestDto>>,
    deletionRequestsSent: MutableState<Map<String, NativeDeletionRequestDto>>, likedMessages: MutableState<Set<Int>>,
    error: MutableState<String?>, loading: MutableState<Boolean>, animatingDeleteMessageIds: MutableState<Set<Int>>,
): suspend () -> Unit = {
    deleteMessageForBoth(
        conversationId, chosen, selectedMessage, menuAction, refreshMutex, isGroup, diagnosticFirstGroupLoad, lastObservedChatMessageId,
        messages, chatSoundInitialized, currentUserId, context, stableMessageKeys, remoteActivity, confidencialActivo, confidencialDesbloqueado,
        confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida, solicitudChatEnviada, deletionRequestsReceived,
        deletionRequestsSent, likedMessages, error, loading, animatingDeleteMessageIds,
    )
}

/**
 * Label of the first button. In a group the plain "Eliminar" is used because a group has no
 * delete-for-both choice beside it; in a private chat the label says "para mí" so that it reads
 * differently from the second button.
 */
@Composable
internal fun DeleteForMeButtonLabel(isGroup: Boolean) {
    Text(if (isGroup) "Eliminar" else "Eliminar para mí", color = Red)
}

/**
 * Label of the second button, with fixed text and no isGroup parameter; the caller decides whether
 * to show it. Both labels use Red, which marks the action as destructive.
 */
@Composable
internal fun deleteButtonLabel() {
    Text("Eliminar para ambos", color = Red)
}
