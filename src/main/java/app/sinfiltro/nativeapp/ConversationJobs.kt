/*
 * Starts the concurrent background work for one open conversation in the receiver scope. The
 * history load (cached copy, then a refresh) and a pinned-message watcher always start. One-to-one
 * chats then add chat-request and peer-online watchers, while groups add a group presence loop.
 * Every job is a child of the receiver, so cancelling that scope stops them all. The Job returned
 * is only the last one launched in the chosen branch. The state holders are passed straight through, so the
 * launched functions write directly into the caller's Compose state.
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Every parameter is forwarded unchanged. Only isGroup decides which extra jobs start, and
 * currentUserId reaches both the conversation refresh and the group presence code.
 */
fun CoroutineScope.launchConversationJobs(
    isGroup: Boolean,
    conversationHistoryPrefs: SharedPreferences,
    conversationHistoryKey: String,
    messages: MutableState<List<NativeMessageDto>>,
    loading: MutableState<Boolean>,
    historyCacheReady: MutableState<Boolean>,
    refreshMutex: Mutex,
    conversationId: Int,
    diagnosticFirstGroupLoad: MutableState<Boolean>,
    lastObservedChatMessageId: MutableIntState,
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
    pinnedMessageId: MutableIntState,
    pinnedSummary: MutableState<String>,
    peerOnline: MutableState<Boolean?>,
    groupMembersCount: MutableIntState,
    groupOnlineCount: MutableIntState,
    groupActivitiesText: MutableState<String>
): Job {
            // This job is launched first, but launch does not wait for it, so the history load and
            // the jobs below run concurrently with no ordering between them. refreshMutex is handed
            // to the refresh rather than locked here.
            launch {
                loadConversationHistory(
                    prefs = conversationHistoryPrefs,
                    conversationHistoryCacheKey = conversationHistoryKey,
                    messages = messages,
                    isLoading = loading,
                    historyCacheLoaded = historyCacheReady,
                    refreshMutex = refreshMutex,
                    isGroup = isGroup,
                    conversationId = conversationId,
                    diagnosticFirstGroupLoad = diagnosticFirstGroupLoad,
                    lastSeenIncomingId = lastObservedChatMessageId,
                    hasChatBaseline = chatSoundInitialized,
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
                    pendingChatRequestReceived = solicitudChatRecibida,
                    chatRequestSentPending = solicitudChatEnviada,
                    deletionRequestsReceived = deletionRequestsReceived,
                    deletionRequestsSent = deletionRequestsSent,
                    myLikeSet = likedMessages,
                    error = error
                )
            }
            launch {
                watchPinnedMessage(
                    isGroup = isGroup,
                    conversationId = conversationId,
                    pinnedMessageId = pinnedMessageId,
                    pinnedSummary = pinnedSummary
                )
            }
            // This if is an expression whose value is the last launch in its branch: the
            // peer-online job for one-to-one chats and the group presence job for groups. The
            // refresh, pinned-message and chat-request jobs are not returned, so cancelling only
            // the returned Job leaves them running.
            return if (!isGroup) {
                launch {
                    watchChatRequests(conversationId, solicitudChatRecibida, solicitudChatEnviada)
                }
                launch {
                    watchPeerOnline(
                        conversationId = conversationId,
                        peerOnline = peerOnline
                    )
                }
            } else {
                // Groups get no peer-online or chat-request watcher. The presence heartbeat repeats
                // for as long as the scope lives, with a presence ping so the user counts as online.
                launch {
                    while (true) {
                        sendPresencePing()
                        refreshGroupPresence(
                            conversationId = conversationId,
                            groupMembersCount = groupMembersCount,
                            groupOnlineCount = groupOnlineCount,
                            currentUserId = currentUserId,
                            groupActivitiesText = groupActivitiesText
                        )
                        delay(NATIVE_PRESENCE_INTERVAL_MS)
                    }
                }
            }
}
