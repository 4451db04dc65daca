package app.sinfiltro.nativeapp

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.functions.Function4

// Holds the captured state for the indexed message items in the conversation list.
class NativeConversationItemsIndexedContent(
    private val items: List<SimpleDto>,
    private val currentUserId: Int,
    private val ghostMode: Boolean,
    private val isGroup: Boolean,
    private val darkMode: Boolean,
    private val stableMessageKeys: SnapshotStateMap<SimpleDto, String>,
    private val conversationId: Int,
    private val initialChatPositionReady: MutableState<Boolean>,
    private val seenMessageAnimationKeys: SnapshotStateMap<String, Boolean>,
    private val animatingDeleteMessageIds: MutableState<Set<Int>>,
    private val selectedMessage: MutableState<SimpleDto?>,
    private val replyMessage: MutableState<SimpleDto?>,
    private val photoViewerTarget: MutableState<SimpleDto?>,
    private val deletionRequestsReceived: MutableState<Set<Int>>,
    private val deletionRequestsSent: MutableState<Set<Int>>,
    private val selectedMessageIds: MutableState<Set<Int>>,
    private val showBulkDeleteConfirm: MutableState<Boolean>,
    private val reactionMessageId: MutableIntState,
    private val scope: CoroutineScope,
    private val refreshMutex: Mutex,
    private val diagnosticFirstGroupLoad: MutableState<Boolean>,
    private val lastObservedChatMessageId: MutableIntState,
    private val messages: MutableState<List<SimpleDto>>,
    private val chatSoundInitialized: MutableState<Boolean>,
    private val context: Context,
    private val confidencialActivo: MutableState<Boolean>,
    private val confidencialDesbloqueado: MutableState<Boolean>,
    private val confidencialPalabra: MutableState<String>,
    private val eliminationMode: MutableState<Boolean>,
    private val modeProposal: MutableState<Pair<String, Int>?>,
    private val callsHistory: MutableState<List<SimpleDto>>,
    private val solicitudChatRecibida: MutableState<SimpleDto?>,
    private val solicitudChatEnviada: MutableState<SimpleDto?>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val onOpenProfile: (SimpleDto) -> Unit,
    private val listState: LazyListState,
    private val revealedSecretTexts: SnapshotStateMap<Int, Boolean>,
    private val stickerPlaybackPrefs: SharedPreferences,
    private val stickerSendPlaybackMessageId: MutableIntState,
    private val sharedPackPreview: MutableState<SharedStickerPackPreview?>,
    private val sharedPackLoading: MutableState<Int?>,
    private val peerAvatar: MutableState<String?>,
    private val shareLoading: MutableState<Boolean>,
    private val shareDialogMessage: MutableState<SimpleDto?>,
    private val shareSelected: MutableState<Set<String>>,
    private val shareUsers: MutableState<List<SimpleDto>>,
    private val shareGroups: MutableState<List<SimpleDto>>,
    private val pendingUploadProgress: MutableState<Int>,
    private val onceLoading: MutableState<Boolean>,
    private val onceTargetIds: MutableState<Set<Int>>,
    private val onceMessage: MutableState<String?>,
    private val stickerPreviewPath: MutableState<String?>,
    private val stickerPreviewRemoteId: MutableIntState,
    private val fg: Long,
    private val deletionRequestBusyId: MutableIntState,
    private val remoteActivity: MutableState<Pair<Int, String>?>,
    private val likedMessages: MutableState<Set<Int>>,
    private val sinReactionMessage: MutableState<SimpleDto?>,
    private val sinReactionAmount: MutableState<String>,
    private val sinReactionIsOwn: MutableState<Boolean>,
    private val sinReactionBalance: MutableIntState,
    private val sinReactionTotal: MutableIntState
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
}
