/*
 * The same message-list item content as NativeConversationItemsIndexedContent, under a second
 * name: it captures the same conversation state and draws its row through it.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.sinfiltro.nativeapp.data.NativeCallDto
import app.sinfiltro.nativeapp.data.NativeConsumeOnceResponse
import app.sinfiltro.nativeapp.data.NativeDeletionRequestDto
import app.sinfiltro.nativeapp.data.NativeMessageDto
import app.sinfiltro.nativeapp.data.NativeModeProposalDto
import app.sinfiltro.nativeapp.data.ShareRecipientDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

// Item content lambda of the conversation message list; the fields are the state it captures.
internal class NativeConversationMessageItemsIndexedLambda(
    private val items: List<NativeMessageDto>,
    private val currentUserId: Int,
    private val ghostMode: Boolean,
    private val isGroup: Boolean,
    private val darkMode: Boolean,
    private val stableMessageKeys: SnapshotStateMap<Int, Int>,
    private val conversationId: Int,
    private val initialChatPositionReady: MutableState<Boolean>,
    private val seenMessageAnimationKeys: SnapshotStateMap<Int, Boolean>,
    private val animatingDeleteMessageIds: MutableState<Set<Int>>,
    private val selectedMessage: MutableState<NativeMessageDto?>,
    private val replyMessage: MutableState<NativeMessageDto?>,
    private val photoViewerTarget: MutableState<NativePhotoTarget?>,
    private val deletionRequestsReceived: MutableState<Map<String, NativeDeletionRequestDto>>,
    private val deletionRequestsSent: MutableState<Map<String, NativeDeletionRequestDto>>,
    private val selectedMessageIds: MutableState<Set<Int>>,
    private val showBulkDeleteConfirm: MutableState<Boolean>,
    private val reactionMessageId: MutableIntState,
    private val scope: CoroutineScope,
    private val refreshMutex: Mutex,
    private val diagnosticFirstGroupLoad: MutableState<Boolean>,
    private val lastObservedChatMessageId: MutableIntState,
    private val messages: MutableState<List<NativeMessageDto>>,
    private val chatSoundInitialized: MutableState<Boolean>,
    private val context: Context,
    private val confidencialActivo: MutableState<Boolean>,
    private val confidencialDesbloqueado: MutableState<Boolean>,
    private val confidencialPalabra: MutableState<String>,
    private val eliminationMode: MutableState<String>,
    private val modeProposal: MutableState<NativeModeProposalDto?>,
    private val callsHistory: MutableState<List<NativeCallDto>>,
    private val solicitudChatRecibida: MutableState<Boolean>,
    private val solicitudChatEnviada: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val onOpenProfile: (NativeMessageDto) -> Unit,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val revealedSecretTexts: SnapshotStateMap<Int, String>,
    private val stickerPlaybackPrefs: android.content.SharedPreferences,
    private val stickerSendPlaybackMessageId: MutableIntState,
    private val sharedPackPreview: MutableState<JSONObject?>,
    private val sharedPackLoading: MutableState<Boolean>,
    private val peerAvatar: MutableState<String?>,
    private val shareLoading: MutableState<Boolean>,
    private val shareDialogMessage: MutableState<NativeMessageDto?>,
    private val shareSelected: MutableState<Set<String>>,
    private val shareUsers: MutableState<List<ShareRecipientDto>>,
    private val shareGroups: MutableState<List<ShareRecipientDto>>,
    private val pendingUploadProgress: MutableState<Map<Int, Pair<Long, Long>>>,
    private val onceLoading: MutableState<Boolean>,
    private val onceTargetIds: MutableState<Pair<Int, Int>?>,
    private val onceMessage: MutableState<NativeConsumeOnceResponse?>,
    private val stickerPreviewPath: MutableState<String?>,
    private val stickerPreviewRemoteId: MutableIntState,
    private val fg: androidx.compose.ui.graphics.Color,
    private val deletionRequestBusyId: MutableIntState,
    private val remoteActivity: MutableState<String>,
    private val likedMessages: MutableState<Set<Int>>,
    private val sinReactionMessage: MutableState<NativeMessageDto?>,
    private val sinReactionAmount: MutableState<String>,
    private val sinReactionIsOwn: MutableState<Boolean>,
    private val sinReactionBalance: MutableIntState,
    private val sinReactionTotal: MutableIntState
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        NativeConversationItemsIndexedContent(
            items, currentUserId, ghostMode, isGroup, darkMode, stableMessageKeys, conversationId, initialChatPositionReady,
            seenMessageAnimationKeys, animatingDeleteMessageIds, selectedMessage, replyMessage, photoViewerTarget,
            deletionRequestsReceived, deletionRequestsSent, selectedMessageIds, showBulkDeleteConfirm, reactionMessageId, scope,
            refreshMutex, diagnosticFirstGroupLoad, lastObservedChatMessageId, messages, chatSoundInitialized, context,
            confidencialActivo, confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory,
            solicitudChatRecibida, solicitudChatEnviada, error, loading, onOpenProfile, listState, revealedSecretTexts,
            stickerPlaybackPrefs, stickerSendPlaybackMessageId, sharedPackPreview, sharedPackLoading, peerAvatar, shareLoading,
            shareDialogMessage, shareSelected, shareUsers, shareGroups, pendingUploadProgress, onceLoading, onceTargetIds,
            onceMessage, stickerPreviewPath, stickerPreviewRemoteId, fg, deletionRequestBusyId, remoteActivity, likedMessages,
            sinReactionMessage, sinReactionAmount, sinReactionIsOwn, sinReactionBalance, sinReactionTotal,
        ).invoke(itemScope, index)
    }
}
