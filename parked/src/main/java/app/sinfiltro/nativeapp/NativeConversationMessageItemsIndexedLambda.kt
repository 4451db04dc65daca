package app.sinfiltro.nativeapp

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

// Item content lambda of the conversation message list; the fields are the state it captures.
class NativeConversationMessageItemsIndexedLambda(
    private val items: List<NativeMessage>,
    private val currentUserId: Int,
    private val ghostMode: Boolean,
    private val isGroup: Boolean,
    private val darkMode: Boolean,
    private val stableMessageKeys: SnapshotStateMap<String, Int>,
    private val conversationId: Int,
    private val initialChatPositionReady: MutableState<Boolean>,
    private val seenMessageAnimationKeys: SnapshotStateMap<Int, Boolean>,
    private val animatingDeleteMessageIds: MutableState<Set<Int>>,
    private val selectedMessage: MutableState<NativeMessage?>,
    private val replyMessage: MutableState<NativeMessage?>,
    private val photoViewerTarget: MutableState<ConversationPhotoViewerTarget?>,
    private val deletionRequestsReceived: MutableState<List<MessageDeletionRequest>>,
    private val deletionRequestsSent: MutableState<List<MessageDeletionRequest>>,
    private val selectedMessageIds: MutableState<Set<Int>>,
    private val showBulkDeleteConfirm: MutableState<Boolean>,
    private val reactionMessageId: MutableIntState,
    private val scope: CoroutineScope,
    private val refreshMutex: Mutex,
    private val diagnosticFirstGroupLoad: MutableState<Boolean>,
    private val lastObservedChatMessageId: MutableIntState,
    private val messages: MutableState<List<NativeMessage>>,
    private val chatSoundInitialized: MutableState<Boolean>,
    private val context: Context,
    private val confidencialActivo: MutableState<Boolean>,
    private val confidencialDesbloqueado: MutableState<Boolean>,
    private val confidencialPalabra: MutableState<String>,
    private val eliminationMode: MutableState<Boolean>,
    private val modeProposal: MutableState<NativeConversationModeProposal?>,
    private val callsHistory: MutableState<List<CallHistoryItem>>,
    private val solicitudChatRecibida: MutableState<NativeChatActionRequest?>,
    private val solicitudChatEnviada: MutableState<NativeChatActionRequest?>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val onOpenProfile: (NativeMessage) -> Unit,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val revealedSecretTexts: SnapshotStateMap<Int, Boolean>,
    private val stickerPlaybackPrefs: android.content.SharedPreferences,
    private val stickerSendPlaybackMessageId: MutableIntState,
    private val sharedPackPreview: MutableState<NativeStickerPack?>,
    private val sharedPackLoading: MutableState<Boolean>,
    private val peerAvatar: MutableState<String?>,
    private val shareLoading: MutableState<Boolean>,
    private val shareDialogMessage: MutableState<NativeMessage?>,
    private val shareSelected: MutableState<Map<String, Int>>,
    private val shareUsers: MutableState<List<NativeUser>>,
    private val shareGroups: MutableState<List<NativeGroup>>,
    private val pendingUploadProgress: MutableState<Float?>,
    private val onceLoading: MutableState<Boolean>,
    private val onceTargetIds: MutableState<Set<Int>?>,
    private val onceMessage: MutableState<NativeMessage?>,
    private val stickerPreviewPath: MutableState<String?>,
    private val stickerPreviewRemoteId: MutableIntState,
    private val fg: androidx.compose.ui.graphics.Color,
    private val deletionRequestBusyId: MutableIntState,
    private val remoteActivity: MutableState<Boolean>,
    private val likedMessages: MutableState<Set<Int>>,
    private val sinReactionMessage: MutableState<NativeMessage?>,
    private val sinReactionAmount: MutableState<Int?>,
    private val sinReactionIsOwn: MutableState<Boolean>,
    private val sinReactionBalance: MutableIntState,
    private val sinReactionTotal: MutableIntState
) : Lambda<Unit>(4), Function4<Int, String?, Composer, Int, Unit> {
}
