/*
 * Reloads a conversation's state through refresh and then removes the local placeholder message
 * with the given temporary id from the message list. All of the chat's observable state holders
 * are passed straight through to refresh, which fills them. Only messages and error are read here
 * afterwards. Pruning depends on refresh leaving error blank when it succeeds, so after a failed
 * refresh the placeholder stays visible.
 */
package app.sinfiltro.nativeapp

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.sinfiltro.nativeapp.data.NativeCallDto
import app.sinfiltro.nativeapp.data.NativeDeletionRequestDto
import app.sinfiltro.nativeapp.data.NativeMessageDto
import app.sinfiltro.nativeapp.data.NativeModeProposalDto

import kotlinx.coroutines.sync.Mutex

/**
 * refreshMutex is only forwarded; this function takes no lock itself, and any serialization with
 * other refreshes happens inside refresh.
 */
internal suspend fun refreshAndPruneTemporary(
    refreshMutex: Mutex,
    conversationId: Int,
    isGroup: Boolean,
    messages: MutableState<List<NativeMessageDto>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    remoteActivity: MutableState<String>,
    chatSoundInitialized: MutableState<Boolean>,
    lastObservedChatMessageId: MutableIntState,
    currentUserId: Int,
    context: Context,
    diagnosticFirstGroupLoad: MutableState<Boolean>,
    stableMessageKeys: SnapshotStateMap<Int, Int>,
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
    temporaryMessageId: Int,
) {
    // Suspends until refresh completes, so the filter below runs on the list refresh has just
    // written rather than the one seen on entry.
    refreshConversation(
        refreshMutex = refreshMutex,
        conversationId = conversationId,
        isGroup = isGroup,
        messages = messages,
        error = error,
        loading = loading,
        remoteActivity = remoteActivity,
        chatSoundInitialized = chatSoundInitialized,
        lastObservedChatMessageId = lastObservedChatMessageId,
        currentUserId = currentUserId,
        context = context,
        diagnosticFirstGroupLoad = diagnosticFirstGroupLoad,
        stableMessageKeys = stableMessageKeys,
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
    )

    // Drop the temporary placeholder only when the refresh succeeded
    if (error.value.isNullOrBlank()) {
        // With temporaryMessageId 99 and message ids [5, 99, 7], the list becomes [5, 7]; every
        // entry with that id is removed, and if none matches the contents stay the same but a new
        // list is still assigned.
        messages.value = messages.value.filterNot { it.id == temporaryMessageId }
    }
}
