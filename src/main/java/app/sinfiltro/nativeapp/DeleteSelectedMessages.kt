/*
 * Deletes a batch of chat messages one by one through the API, then animates the successful ones
 * out of the list before refreshing the conversation. Per-message failures are collected instead
 * of aborting the batch. The outcome goes back into the shared Compose state: the selection, a
 * summary message or an error.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient

import kotlinx.coroutines.delay

/**
 * Each id gets its own request, so a failure affects only that id; `conv` is the group id when
 * `isGroup` is true and the private conversation id otherwise.
 */
internal suspend fun deleteSelectedMessages(ids: List<Int>, isGroup: Boolean, conv: Int, animatingDeleteMessageIds: androidx.compose.runtime.MutableState<Set<Int>>, messages: androidx.compose.runtime.MutableState<List<app.sinfiltro.nativeapp.data.NativeMessageDto>>, refreshMutex: kotlinx.coroutines.sync.Mutex, diagnosticFirstGroupLoad: androidx.compose.runtime.MutableState<Boolean>, lastObservedChatMessageId: androidx.compose.runtime.MutableIntState, chatSoundInitialized: androidx.compose.runtime.MutableState<Boolean>, currentUserId: Int, context: android.content.Context, stableMessageKeys: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, Int>, remoteActivity: androidx.compose.runtime.MutableState<String>, confidencialActivo: androidx.compose.runtime.MutableState<Boolean>, confidencialDesbloqueado: androidx.compose.runtime.MutableState<Boolean>, confidencialPalabra: androidx.compose.runtime.MutableState<String>, eliminationMode: androidx.compose.runtime.MutableState<String>, modeProposal: androidx.compose.runtime.MutableState<app.sinfiltro.nativeapp.data.NativeModeProposalDto?>, callsHistory: androidx.compose.runtime.MutableState<List<app.sinfiltro.nativeapp.data.NativeCallDto>>, solicitudChatRecibida: androidx.compose.runtime.MutableState<Boolean>, solicitudChatEnviada: androidx.compose.runtime.MutableState<Boolean>, deletionRequestsReceived: androidx.compose.runtime.MutableState<Map<String, app.sinfiltro.nativeapp.data.NativeDeletionRequestDto>>, deletionRequestsSent: androidx.compose.runtime.MutableState<Map<String, app.sinfiltro.nativeapp.data.NativeDeletionRequestDto>>, likedMessages: androidx.compose.runtime.MutableState<Set<Int>>, error: androidx.compose.runtime.MutableState<String?>, loading: androidx.compose.runtime.MutableState<Boolean>, selectedMessageIds: androidx.compose.runtime.MutableState<Set<Int>>, menuAction: androidx.compose.runtime.MutableState<String>) {
    var deleted = 0
    val failedIds = mutableListOf<Int>()
    ids.forEach { messageId ->
        try {
            val response = if (isGroup) ApiClient.api.deleteGroupMessage(id = messageId, messageId = messageId, alternateId = messageId, groupId = conv)
            else ApiClient.api.privateMessageAction(conv, "eliminar_mensaje", messageId, "para_mi")
            // A response counts as a deletion if either `ok` or `success` is set; a thrown
            // exception counts as a failure just like a negative response.
            if (response.ok || response.success) deleted++ else failedIds.add(messageId)
        } catch (e: Exception) {
            failedIds.add(messageId)
        }
    }
    // If every request fails, there is no animation, no list change and no refresh.
    if (deleted > 0) {
        // Example: ids [4, 7, 9] with 7 failing gives deleted = 2 and deletedIds = {4, 9}.
        val deletedIds = ids.filterNot { it in failedIds }.toSet()
        animatingDeleteMessageIds.value = animatingDeleteMessageIds.value + deletedIds
        // Let the delete animation play before the messages leave the list
        delay(720)
        messages.value = messages.value.filterNot { message -> message.id in deletedIds }
        // The ids are removed from the animating set only after the list has dropped them, so
        // removed rows never show unanimated.
        animatingDeleteMessageIds.value = animatingDeleteMessageIds.value - deletedIds
        refreshConversation(refreshMutex, isGroup, conv, diagnosticFirstGroupLoad, lastObservedChatMessageId, messages, chatSoundInitialized, currentUserId, context, stableMessageKeys, remoteActivity, confidencialActivo, confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida, solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, likedMessages, error, loading)
    }
    // Only failed ids stay selected; with no failures the selection is cleared.
    selectedMessageIds.value = failedIds.toSet()
    // An empty `ids` list reaches this branch and reports "0 mensajes eliminados."
    if (failedIds.isEmpty()) menuAction.value = "$deleted mensajes eliminados."
    else error.value = "Se eliminaron $deleted; ${failedIds.size} no se pudieron eliminar."
}
