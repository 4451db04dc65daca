/*
 * Fills the message state from the local cache first, then starts the full network refresh through
 * refreshConversation, handing it every piece of shared Compose state it updates and the cache to
 * store the fresh history in. The cache read finishes before the refresh is called, so cached
 * messages can appear while the refresh runs. This function returns nothing, so its results reach the screen only through the state
 * holders the caller passes in.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.sinfiltro.nativeapp.data.NativeCallDto
import app.sinfiltro.nativeapp.data.NativeDeletionRequestDto
import app.sinfiltro.nativeapp.data.NativeMessageDto
import app.sinfiltro.nativeapp.data.NativeModeProposalDto

import kotlinx.coroutines.sync.Mutex

suspend fun loadConversationHistory(
    prefs: SharedPreferences,
    conversationHistoryCacheKey: String,
    messages: MutableState<List<NativeMessageDto>>,
    isLoading: MutableState<Boolean>,
    historyCacheLoaded: MutableState<Boolean>,
    refreshMutex: Mutex,
    isGroup: Boolean,
    conversationId: Int,
    diagnosticFirstGroupLoad: MutableState<Boolean>,
    lastSeenIncomingId: MutableIntState,
    hasChatBaseline: MutableState<Boolean>,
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
    pendingChatRequestReceived: MutableState<Boolean>,
    chatRequestSentPending: MutableState<Boolean>,
    deletionRequestsReceived: MutableState<Map<String, NativeDeletionRequestDto>>,
    deletionRequestsSent: MutableState<Map<String, NativeDeletionRequestDto>>,
    myLikeSet: MutableState<Set<Int>>,
    error: MutableState<String?>
) {
    val cached = loadCachedConversationHistory(prefs, conversationHistoryCacheKey)
    // Cached messages are applied only when the list is still empty, so messages already present
    // from an earlier load are never overwritten; an empty cache changes nothing.
    if (messages.value.isEmpty() && cached.isNotEmpty()) {
        messages.value = nativeMessagesChronological(cached)
        // Loading is cleared only when cached messages were actually shown; otherwise isLoading
        // keeps its value.
        isLoading.value = false
    }
    // Set to true even when the cache was empty or ignored, marking that the cache step has
    // finished.
    historyCacheLoaded.value = true
    // Called only after the cache step has finished in the same coroutine; it also receives
    // isLoading, which this function leaves unchanged when no cached messages were shown.
    refreshConversation(
        refreshMutex = refreshMutex,
        isGroup = isGroup,
        conversationId = conversationId,
        diagnosticFirstGroupLoad = diagnosticFirstGroupLoad,
        lastObservedChatMessageId = lastSeenIncomingId,
        messages = messages,
        chatSoundInitialized = hasChatBaseline,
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
        solicitudChatRecibida = pendingChatRequestReceived,
        solicitudChatEnviada = chatRequestSentPending,
        deletionRequestsReceived = deletionRequestsReceived,
        deletionRequestsSent = deletionRequestsSent,
        likedMessages = myLikeSet,
        error = error,
        loading = isLoading,
        conversationHistoryPrefs = prefs,
        conversationHistoryKey = conversationHistoryCacheKey,
    )
}
