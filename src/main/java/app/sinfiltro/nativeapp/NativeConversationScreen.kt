/*
 * A conversation, private (userId is the other user) or group (userId is the group). The screen
 * owns every state holder of the conversation and hands them to the parts that fill them. It shows
 * the history cached on the device first, then keeps it fresh while the page is shown: the
 * conversation jobs (refresh, pinned message, chat requests and the peer's presence, or the
 * group's heartbeat) and the realtime socket, whose pushes ask for a refresh. The header shows the
 * peer or group with its avatar (VIP crown included) and the peer's activity or online state; the
 * pinned message shows under it. Sent texts go through an ordered queue: each shows at once as a
 * temporary bubble, is sent in turn and gives way to the real message on the next refresh. The
 * draft and the list's scroll place are kept per conversation across openings. The header menu
 * (NativeConversationMenuContent) sets the private chat's controls; its commands (elimination mode,
 * block, delete the chat for both) run from menuAction, whose other texts are notices. The message
 * actions (reply, select, pin, save, forward, ignore, delete), chat requests, confidential mode and
 * an outing's invitation have their bars and dialogs here. The composer picks attachments (sent
 * one by one from their queue; a private video through its preview first), or a photo taken with
 * the camera (the menu's "Tomar foto", through the FileProvider), and the font of what
 * is sent; the group menu's HTML + CSS creator sends a page as a message; an opened photo shows
 * in the full-screen viewer, a tapped sticker in its preview. The sticker picker sends a sticker of
 * the user's packs (NativeStickerPicker), and a shared pack's link opens its preview. The mic records a voice note (once the microphone is allowed) and
 * sends it when stopped, or by itself at 2:00; leaving the page stops the recording and drops it.
 */
package app.sinfiltro.nativeapp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Face
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeCallDto
import app.sinfiltro.nativeapp.data.NativeConsumeOnceResponse
import app.sinfiltro.nativeapp.data.NativeDeletionRequestDto
import app.sinfiltro.nativeapp.data.NativeMessageDto
import app.sinfiltro.nativeapp.data.NativeModeProposalDto
import app.sinfiltro.nativeapp.data.NativePvProposalDto
import app.sinfiltro.nativeapp.data.ShareRecipientDto
import app.sinfiltro.nativeapp.ui.theme.LocalSinFiltroTokens
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.ui.window.Dialog
import app.sinfiltro.nativeapp.data.UserDto
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import java.io.File
import org.json.JSONObject

/**
 * Builds the whole conversation page from one function: every piece of state below is remembered
 * here and handed by reference to the helpers that read or fill it, so a helper that sets a value
 * redraws the page. userId is both the peer and the conversation's id, currentUserId marks the
 * user's own messages and names the stored data, isDarkMode is passed on to the avatar and
 * dialogs, and the four callbacks leave the page: back, a user's profile, a private chat of a
 * group proposal, or a web route such as the group profile.
 */
@Composable
internal fun NativeConversationScreen(
    userId: Int,
    isGroup: Boolean,
    currentUserId: Int,
    isDarkMode: Boolean,
    onBack: () -> Unit,
    onOpenUser: (Int) -> Unit,
    onOpenPrivateChat: (Int) -> Unit,
    onOpenWebRoute: (String) -> Unit,
) {
    val tokens = LocalSinFiltroTokens.current
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // The same number serves as the peer's user id in a private chat and as the group's id in a
    // group, so every call below that takes conversationId means one or the other by isGroup.
    val conversationId = userId
    // One key per signed-in user and conversation names the stored history, draft and scroll place.
    val conversationHistoryKey = "u${currentUserId}_${if (isGroup) "group" else "chat"}$conversationId"
    // Example of the key: user 7 chatting privately with user 42 gives "u7_chat42", so the draft,
    // "u7_chat42_scroll_index" and "u7_chat42_scroll_offset" live in this private store apart from
    // those of group 42, "u7_group42".
    val conversationHistoryPrefs = remember { context.getSharedPreferences("sf_conversation_history", Context.MODE_PRIVATE) }

    // What the refresh fills.
    val messages = remember { mutableStateOf(emptyList<NativeMessageDto>()) }
    // Starts true so that an empty list shows the loading placeholder, not "Aún no hay mensajes.",
    // until a refresh has answered.
    val loading = remember { mutableStateOf(true) }
    // Handed to the conversation jobs along with the history store; nothing on this page reads it
    // directly.
    val historyCacheReady = remember { mutableStateOf(false) }
    // One lock for the conversation, given to every helper below that refreshes the list (realtime
    // pushes, sends, message actions, requests), so they can run their refreshes one at a time
    // against the same state.
    val refreshMutex = remember { Mutex() }
    // Starts true and is handed to every refresh; the refresh helpers decide what it changes.
    val diagnosticFirstGroupLoad = remember { mutableStateOf(true) }
    // Starts at 0 and travels with chatSoundInitialized into every refresh; both are read and set
    // only by the refresh helpers.
    val lastObservedChatMessageId = remember { mutableIntStateOf(0) }
    val chatSoundInitialized = remember { mutableStateOf(false) }
    // A map kept across refreshes and passed both to the refreshes and to the rows; the list's own
    // keys below come from message ids.
    val stableMessageKeys = remember { mutableStateMapOf<Int, Int>() }
    // The peer's current activity text: "enviando" becomes "Enviando…" in the header, any other
    // non-blank text shows as it is, and it outranks the online state.
    val remoteActivity = remember { mutableStateOf("") }
    // Confidential mode is three values that move together: whether it is on, whether this user
    // has unlocked it, and the word; the notice under the header reads the first two.
    val confidencialActivo = remember { mutableStateOf(false) }
    val confidencialDesbloqueado = remember { mutableStateOf(false) }
    val confidencialPalabra = remember { mutableStateOf("") }
    // Holds the server's value, such as "normal", "democracia" or "sin_democracia", the same
    // values the menu texts in nativeEliminationModes map to.
    val eliminationMode = remember { mutableStateOf("normal") }
    val modeProposal = remember { mutableStateOf<NativeModeProposalDto?>(null) }
    val callsHistory = remember { mutableStateOf(emptyList<NativeCallDto>()) }
    val solicitudChatRecibida = remember { mutableStateOf(false) }
    val solicitudChatEnviada = remember { mutableStateOf(false) }
    // Pending requests to delete messages, split by direction and keyed by text; the rows read
    // them to show what is asked of whom.
    val deletionRequestsReceived = remember { mutableStateOf(emptyMap<String, NativeDeletionRequestDto>()) }
    val deletionRequestsSent = remember { mutableStateOf(emptyMap<String, NativeDeletionRequestDto>()) }
    // Ids of messages the user has liked, filled by the refresh and read by the rows.
    val likedMessages = remember { mutableStateOf(emptySet<Int>()) }
    // Null means nothing to report; any text shows in red under the header until something
    // replaces it.
    val error = remember { mutableStateOf<String?>(null) }

    // What the watchers fill, and the header.
    val pinnedMessageId = remember { mutableIntStateOf(0) }
    // The pinned bar needs both a non-zero pinnedMessageId and a non-blank summary, so a pin
    // without text shows nothing.
    val pinnedSummary = remember { mutableStateOf("") }
    // Null while unknown; only true adds "En línea" to the header, false and null both leave it
    // out.
    val peerOnline = remember { mutableStateOf<Boolean?>(null) }
    // Group header counts; a count of 0 is left out of the subtitle instead of showing "0
    // miembros".
    val groupMembersCount = remember { mutableIntStateOf(0) }
    val groupOnlineCount = remember { mutableIntStateOf(0) }
    val groupActivitiesText = remember { mutableStateOf("") }
    // Starts from the in-memory header cache under the same key, so a reopened chat shows its name
    // and avatar before the network answers; with no entry the name is blank and the header falls
    // back to "Grupo" or "Conversación".
    val peerHeader = remember { mutableStateOf(nativePeerHeaders[conversationHistoryKey] ?: NativePeerHeaderCache("")) }
    // Kept apart from peerHeader because the avatar state itself is passed to the header avatar
    // and to the rows.
    val peerAvatar = remember { mutableStateOf(peerHeader.value.avatar) }

    // The composer and its ordered queue, and the realtime socket.
    val draft = remember { mutableStateOf(loadConversationDraft(conversationHistoryPrefs, conversationHistoryKey)) }
    // Blank means the system font; the font picker stores a catalogue file name here, and the font
    // icon turns red while one is chosen.
    val selectedFont = remember { mutableStateOf("") }
    // Read each time a private text, attachment, sticker or voice note goes out, so a change made
    // while sends wait in the queue applies to those not yet sent.
    val chatMode = remember { mutableStateOf("normal") }
    // Set by the attachment and voice helpers while an upload runs; it greys the attachment send
    // button and locks the video preview.
    val sending = remember { mutableStateOf(false) }
    // Temporary bubble ids count down from -1 (-1, -2, -3…), each text taking a fresh one, so two
    // pending bubbles never share an id and the prune after a send removes just its own.
    val nextTemporaryMessageId = remember { mutableIntStateOf(-1) }
    // Unlimited, so trySend from the send button never has to wait and no text is refused while
    // the queue is open.
    val orderedSendQueue = remember { Channel<OrderedSendJob>(Channel.UNLIMITED) }
    // Conflated: a burst of pushes while a refresh is running leaves only one pending request, so
    // ten pushes cost at most one extra refresh.
    val realtimeRefreshRequests = remember { Channel<Unit>(Channel.CONFLATED) }
    // Set by the socket listener; nothing on this page reads it.
    val realtimeConnected = remember { mutableStateOf(false) }
    // Wait before reopening the socket, shared with the listener. Starting at 1000 ms and doubling
    // after each close: 1 s, 2 s, 4 s, 8 s, 16 s, then capped at 30 s.
    val retryMs = remember { AtomicLong(1000L) }

    // The voice note being recorded, and its options.
    val liveVoiceAmplitudes = remember { mutableStateListOf<Float>() }
    // The recording flag swaps the composer for the recording bar; voiceSeconds and the amplitude
    // list feed that bar while monitorVoiceLevel runs.
    val voiceRecording = remember { mutableStateOf(false) }
    val voiceSeconds = remember { mutableIntStateOf(0) }
    // The recorder and its output file are held here so stopping, the automatic stop and the
    // disposal on leaving can all reach the same pair.
    val voiceRecorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val voiceFile = remember { mutableStateOf<File?>(null) }
    // Options of the note being recorded, toggled from the recording bar and read when it is sent.
    val voiceOneTime = remember { mutableStateOf(false) }
    val voicePrivateMode = remember { mutableStateOf(false) }

    // The list, and what the message rows and their actions work on.
    val listState = rememberLazyListState()
    // Guards the scroll restore so it runs once per opening, and holds back both the position
    // saver and the follow-the-end effect until the list has its first place.
    val initialChatPositionReady = remember { mutableStateOf(false) }
    // Remembers which rows have already played their entry animation.
    val seenMessageAnimationKeys = remember { mutableStateMapOf<Int, Boolean>() }
    // Ids fading out while their delete runs; the rows read it to animate them.
    val animatingDeleteMessageIds = remember { mutableStateOf(emptySet<Int>()) }
    // Set by a long press; a non-null value opens the message actions dialog below.
    val selectedMessage = remember { mutableStateOf<NativeMessageDto?>(null) }
    // The quoted message of the next send; the reply bar above the composer shows it and its close
    // button clears it.
    val replyMessage = remember { mutableStateOf<NativeMessageDto?>(null) }
    val photoViewerTarget = remember { mutableStateOf<NativePhotoTarget?>(null) }
    // While non-empty the selection bar replaces nothing but shows over the list with the count
    // and bulk delete.
    val selectedMessageIds = remember { mutableStateOf(emptySet<Int>()) }
    val showBulkDeleteConfirm = remember { mutableStateOf(false) }
    val reactionMessageId = remember { mutableIntStateOf(0) }
    // Decoded secret texts per message id, kept while the page lives so a revealed text stays
    // shown.
    val revealedSecretTexts = remember { mutableStateMapOf<Int, String>() }
    // A private store the rows use to remember sticker playback.
    val stickerPlaybackPrefs = remember { context.getSharedPreferences("sf_sticker_playback", Context.MODE_PRIVATE) }
    val stickerSendPlaybackMessageId = remember { mutableIntStateOf(0) }
    // The pack fetched from a shared link; while non-null its preview dialog shows, with
    // sharedPackLoading shown inside it.
    val sharedPackPreview = remember { mutableStateOf<JSONObject?>(null) }
    val sharedPackLoading = remember { mutableStateOf(false) }
    val shareLoading = remember { mutableStateOf(false) }
    // The message being forwarded opens the forward dialog; the chosen keys, the two recipient
    // lists and the loading flag are filled by OpenShareDialog.
    val shareDialogMessage = remember { mutableStateOf<NativeMessageDto?>(null) }
    val shareSelected = remember { mutableStateOf(emptySet<String>()) }
    val shareUsers = remember { mutableStateOf(emptyList<ShareRecipientDto>()) }
    val shareGroups = remember { mutableStateOf(emptyList<ShareRecipientDto>()) }
    // Upload progress per message id as a pair of counts, filled by the private attachment and
    // video senders and read by the rows.
    val pendingUploadProgress = remember { mutableStateOf(emptyMap<Int, Pair<Long, Long>>()) }
    // Attachments picked for sending: the queue, its head shown over the composer, and a video
    // held in its preview.
    val pendingQueue = remember { mutableStateOf(emptyList<Uri>()) }
    // Always the head of pendingQueue, or null when nothing waits; each path that sends or drops
    // an item moves it to the next.
    val pendingAttachmentUri = remember { mutableStateOf<Uri?>(null) }
    // A private video waiting in its preview dialog; it has already left the attachment queue.
    val pendingVideo = remember { mutableStateOf<PendingNativeVideo?>(null) }
    val showFontPicker = remember { mutableStateOf(false) }
    val showStickerPicker = remember { mutableStateOf(false) }
    // The HTML and CSS typed in the creator; they survive closing the dialog and are cleared only
    // after a publish closes it.
    val htmlCode = remember { mutableStateOf("") }
    val cssCode = remember { mutableStateOf("") }
    val htmlSending = remember { mutableStateOf(false) }
    // Picking any type of file; a cancelled pick returns an empty list and leaves what was queued,
    // while a new pick replaces the queue instead of adding to it.
    val pickAttachments = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) {
            // Example: picking three files queues all three and shows the first with "(+2)".
            pendingQueue.value = uris
            pendingAttachmentUri.value = uris.first()
        }
    }
    // A photo taken with the camera app (the menu's "Tomar foto") is written to a file of the
    // app's cache, handed over through the FileProvider; once taken it waits over the composer
    // like a picked attachment.
    val cameraPhotoUri = remember { mutableStateOf<Uri?>(null) }
    // The contract reports only whether a photo was taken; the Uri was stored before launching, so
    // a cancelled capture (false) or a missing Uri queues nothing.
    val capturePhoto = rememberLauncherForActivityResult(SfCapturePhotoContract()) { taken ->
        cameraPhotoUri.value?.takeIf { taken }?.let { uri ->
            pendingQueue.value = listOf(uri)
            pendingAttachmentUri.value = uri
        }
    }
    // A new file per shot, named by the millisecond clock, under a "camara" folder created on
    // demand in the cache; the authority "<package>.fileprovider" must match a FileProvider
    // declared for the app, or getUriForFile throws.
    val takePhoto = {
        val file = File(context.cacheDir, "camara/foto_${System.currentTimeMillis()}.jpg").apply { parentFile?.mkdirs() }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        cameraPhotoUri.value = uri
        capturePhoto.launch(uri)
    }
    // Asked only when the camera is not granted yet; a refusal leaves a notice in error instead of
    // opening the camera.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) takePhoto() else error.value = "Permite la cámara para tomar fotos."
    }
    // State of view-once content: the ids of the item being opened, the loading flag, and the
    // opened text that shows in its own dialog.
    val onceLoading = remember { mutableStateOf(false) }
    val onceTargetIds = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val onceMessage = remember { mutableStateOf<NativeConsumeOnceResponse?>(null) }
    // A tapped sticker's path opens its large preview; the remote id travels with it to the rows.
    val stickerPreviewPath = remember { mutableStateOf<String?>(null) }
    val stickerPreviewRemoteId = remember { mutableIntStateOf(0) }
    // Id of the deletion request being answered, 0 when none, so its row can show it is busy.
    val deletionRequestBusyId = remember { mutableIntStateOf(0) }
    // The message a group reaction is being paid on, with the amount typed, whether it is the
    // user's own, the balance and the total; the group dialogs read and fill them.
    val sinReactionMessage = remember { mutableStateOf<NativeMessageDto?>(null) }
    val sinReactionAmount = remember { mutableStateOf("") }
    val sinReactionIsOwn = remember { mutableStateOf(false) }
    val sinReactionBalance = remember { mutableIntStateOf(0) }
    val sinReactionTotal = remember { mutableIntStateOf(0) }

    // The header menu, the commands and notices it and the message actions leave in menuAction,
    // and the dialogs of the message actions and of the private chat's controls.
    val menuAction = remember { mutableStateOf("") }
    // Opens the header's dropdown; the menu content also receives it to close itself.
    val headerMenuExpanded = remember { mutableStateOf(false) }
    // One private store for chat looks and flags: the background under "bg_<key>" and the mute
    // flag under "mute_private_<id>".
    val backgroundPrefs = remember { context.getSharedPreferences("sf_chat_backgrounds", Context.MODE_PRIVATE) }
    // Read once when the page is first drawn; the menu content writes later changes both here and
    // to the store.
    val muteNotifications = remember { mutableStateOf(backgroundPrefs.getBoolean("mute_private_$conversationId", false)) }
    // When on, attachments go as view-once items and the attachment bar adds " · ver una vez".
    val onceMedia = remember { mutableStateOf(false) }
    val showConfidentialDialog = remember { mutableStateOf(false) }
    val confidentialBusy = remember { mutableStateOf(false) }
    val confidentialWord = remember { mutableStateOf("") }
    // Whether a block status has been fetched, and the token it handed out, shared with the menu
    // content.
    val blockStateLoaded = remember { mutableStateOf(false) }
    val blockCsrf = remember { mutableStateOf("") }
    // Deleting one message needs both: the message picked and the flag that shows the
    // confirmation.
    val deleteMessageConfirm = remember { mutableStateOf(false) }
    val pendingDeleteMessage = remember { mutableStateOf<NativeMessageDto?>(null) }
    val showScheduledOutingDialog = remember { mutableStateOf(false) }
    // The call placed from the header: null for none, else whether it is a video call.
    val callWithVideo = remember { mutableStateOf<Boolean?>(null) }
    val scheduledOutingBusy = remember { mutableStateOf(false) }
    // Fields of the outing invitation, kept between openings of its dialog; the reminder starts
    // on.
    val outingName = remember { mutableStateOf("") }
    val outingDate = remember { mutableStateOf("") }
    val outingTime = remember { mutableStateOf("") }
    val outingReminder = remember { mutableStateOf(true) }
    // The group entries' dialogs (background, themes, empty, HTML, report, leave) and the watch
    // party belong to the screens that draw them; their flags are held here.
    val backgroundDialog = remember { mutableStateOf(false) }
    val watchPartyDialog = remember { mutableStateOf(false) }
    val showThemePickerDialog = remember { mutableStateOf(false) }
    val emptyGroupConfirm = remember { mutableStateOf(false) }
    val showHtmlCreatorDialog = remember { mutableStateOf(false) }
    val leaveGroupConfirm = remember { mutableStateOf(false) }
    val showGroupReportDialog = remember { mutableStateOf(false) }

    // A group's page config, background, arcade theme and proposals to talk privately.
    val groupConfig = remember { mutableStateOf(NativeGroupPageConfig()) }
    val activeGameTheme = remember { mutableStateOf("") }
    // The chat's own background from the store, null when none was set; it draws over the group
    // backdrop.
    val customBackground = remember { mutableStateOf(backgroundPrefs.getString("bg_$conversationHistoryKey", null)) }
    // Background blur for the group backdrop, 0 until the group extras set it.
    val backgroundBlur = remember { mutableFloatStateOf(0f) }
    // Busy flags of the group dialogs, so their buttons can stay disabled while a call runs.
    val actionBusy = remember { mutableStateOf(false) }
    val themeSaving = remember { mutableStateOf(false) }
    // A proposal to talk privately received in the group, filled by the group extras and answered
    // in the group dialogs.
    val incomingPvProposal = remember { mutableStateOf<NativePvProposalDto?>(null) }
    val pvRespondBusy = remember { mutableStateOf(false) }
    // The member a private-talk proposal is being written to, with the text typed.
    val proposalRecipientId = remember { mutableIntStateOf(0) }
    val proposalRecipientName = remember { mutableStateOf("") }
    val proposalDraft = remember { mutableStateOf("") }

    // While the page is shown: the conversation jobs, the refreshes the socket asks for, and the
    // socket itself, opened again after each close with a growing wait (reset on every open).
    val pageShown = lifecycleOwner.lifecycle.currentStateAsState().value.isAtLeast(Lifecycle.State.STARTED)
    // When the page stops, this effect restarts with pageShown false, which cancels the previous
    // run and every child it launched, socket loop included, and then does nothing until the page
    // shows again.
    LaunchedEffect(conversationHistoryKey, pageShown) {
        if (pageShown) {
            // Started first, so the cached history and the conversation jobs run beside the socket
            // loop below.
            launchConversationJobs(
                isGroup, conversationHistoryPrefs, conversationHistoryKey, messages, loading, historyCacheReady, refreshMutex,
                conversationId, diagnosticFirstGroupLoad, lastObservedChatMessageId, chatSoundInitialized, currentUserId, context,
                stableMessageKeys, remoteActivity, confidencialActivo, confidencialDesbloqueado, confidencialPalabra, eliminationMode,
                modeProposal, callsHistory, solicitudChatRecibida, solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent,
                likedMessages, error, pinnedMessageId, pinnedSummary, peerOnline, groupMembersCount, groupOnlineCount, groupActivitiesText,
            )
            // Only a group loads its page config, theme, background and private-talk proposals.
            if (isGroup) launch {
                runGroupConversationExtras(conversationId, backgroundPrefs, groupConfig, activeGameTheme, customBackground, backgroundBlur, incomingPvProposal)
            }
            // The single consumer of the refresh channel: each request becomes one full refresh,
            // and requests made meanwhile wait conflated in the channel.
            launch {
                for (request in realtimeRefreshRequests) refreshConversation(
                    refreshMutex, isGroup, conversationId, diagnosticFirstGroupLoad, lastObservedChatMessageId, messages,
                    chatSoundInitialized, currentUserId, context, stableMessageKeys, remoteActivity, confidencialActivo,
                    confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida,
                    solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, likedMessages, error, loading,
                    conversationHistoryPrefs, conversationHistoryKey,
                )
            }
            // Never ends on its own; only the effect's cancellation (page hidden or another
            // conversation) leaves it.
            while (true) {
                // A failed token call yields null; "group" or "private" tells the server which
                // kind of conversation the token is for.
                val token = runCatching { ApiClient.api.realtimeToken(if (isGroup) "group" else "private", conversationId) }.getOrNull()
                val closed = CompletableDeferred<Unit>()
                // Only a token the server marked ok opens a socket; any other case skips straight
                // to the wait.
                val socket = token?.takeIf { it.ok }?.let {
                    ApiClient.openRealtimeSocket(it.token, RealtimeSocketListener(lifecycleOwner, closed, retryMs, realtimeRefreshRequests, realtimeConnected))
                }
                // With no socket there is nothing to await, so the loop waits and asks for a token
                // again.
                if (socket != null) {
                    try {
                        // Suspends until the listener completes closed; the finally cancels the
                        // socket also when this coroutine is cancelled, so leaving the page never
                        // keeps a socket open.
                        awaitClosed(closed)
                    } finally {
                        socket.cancel()
                    }
                }
                // Waits with the current delay, then doubles it for the next round, up to 30 000
                // ms: after 1000, 2000, 4000, 8000 and 16000 it stays at 30 000.
                delay(retryMs.get())
                retryMs.set((retryMs.get() * 2).coerceAtMost(30_000L))
            }
        }
    }
    // Ties the refresh channel to the conversation through RealtimeRefreshDisposable, run again
    // when the conversation key changes.
    DisposableEffect(conversationHistoryKey) { RealtimeRefreshDisposable(realtimeRefreshRequests) }
    // Leaving a group's page (hidden, or gone) tells the group the user is gone, outside the
    // screen's own scope, which ends with it.
    DisposableEffect(conversationHistoryKey, pageShown) {
        // pageShown is the value captured when this effect started, so only the change away from a
        // shown page (hidden, another key or gone) sends the leave; going from hidden to shown
        // sends nothing. Its own IO scope lets the call outlive the page's scope.
        onDispose { if (isGroup && pageShown) CoroutineScope(Dispatchers.IO).launch { leaveGroup(conversationId) } }
    }
    // A private chat's attachment sends ask for the refresh by the peer's id.
    if (!isGroup) nativePrivateChatRefreshRequests[conversationId] = realtimeRefreshRequests

    // Queued sends go out one at a time, in the order they were made, even while the page is hidden.
    LaunchedEffect(conversationHistoryKey) {
        // Each job's run is awaited before the next is taken, so texts go out in the order they
        // were typed. Keyed only by the conversation, not by pageShown, it keeps running while the
        // page is stopped.
        for (job in orderedSendQueue) job.run()
    }
    // Ties the send queue to the conversation through OrderedSendQueueDisposable, run again when
    // the key changes.
    DisposableEffect(conversationHistoryKey) { OrderedSendQueueDisposable(orderedSendQueue) }

    LaunchedEffect(conversationHistoryKey) {
        // The VIP status is loaded before the header fetch so the avatar can show the crown.
        NativeVipStatus.load()
        val header = runCatching {
            // A group's header comes from the user's group list; a group not in it gives null and
            // the early return keeps the cached header.
            if (isGroup) ApiClient.api.nativeGroups().groups.firstOrNull { it.id == conversationId }
                ?.let { NativePeerHeaderCache(it.nombre, it.avatar_url, it.verified, it.members, it.descripcion) }
            else ApiClient.api.me(conversationId).user
                ?.let { NativePeerHeaderCache(cleanNativeDisplayName(it.nombre), it.avatar_url ?: it.foto_perfil, it.verified) }
        }.getOrNull() ?: return@LaunchedEffect
        // Stored in the in-memory cache first, so the next opening of this conversation starts
        // from it.
        nativePeerHeaders[conversationHistoryKey] = header
        peerHeader.value = header
        peerAvatar.value = header.avatar
    }

    // Keyed by the draft's text, so every change saves it; a sent text clears the draft and the
    // empty box is saved too.
    LaunchedEffect(draft.value) { saveConversationDraft(conversationHistoryPrefs, conversationHistoryKey, draft) }

    // The menu's commands left in menuAction run here and leave their notice in it; any other
    // text in it is a notice to show. Deleting the chat for both is confirmed first, below.
    LaunchedEffect(menuAction.value) {
        // Only the three elimination texts map to a mode, e.g. "Eliminación Democracia" gives
        // "democracia"; any other text falls to the branches below or is left as a notice.
        val mode = nativeEliminationModes[menuAction.value]
        if (mode != null) {
            val result = runCatching { ApiClient.api.privateChatControl(conversationId, "cambiar_modo_eliminacion", newMode = mode) }.getOrNull()
            // Success is either ok or success; it asks for a refresh so the new mode comes back
            // from the server.
            if (result != null && (result.ok || result.success)) realtimeRefreshRequests.trySend(Unit)
            else error.value = result?.error ?: "No se pudo cambiar el modo de eliminación."
            // Leaves a notice in place of the command, the server's message or e.g. "Modo de
            // eliminación: sin democracia." for "sin_democracia"; this restarts the effect, but a
            // notice maps to no command so nothing runs twice. On failure it clears, leaving only
            // the error.
            menuAction.value = if (result?.ok == true || result?.success == true) result.message ?: "Modo de eliminación: ${mode.replace('_', ' ')}." else ""
        } else if (menuAction.value == "Bloquear usuario") {
            // The block goes as the profile does it: with the token the block state hands out.
            val status = runCatching { ApiClient.api.blockStatus(userId = conversationId) }.getOrNull()
            // The first of the four token fields that is present; none gives a blank token.
            blockCsrf.value = status?.run { csrf_token ?: token ?: csrf ?: csrfToken }.orEmpty()
            blockStateLoaded.value = status != null
            // A local state so toggleBlock can flip it; already blocked means any of the three
            // status fields reads true.
            val blocked = mutableStateOf(status?.run { (bloqueado_por_mi ?: bloqueado ?: estado_bloqueo).nativeApiBoolean() } == true)
            // Blocks only when not yet blocked; if the toggle fails the state stays false and the
            // notice is cleared.
            if (!blocked.value) toggleBlock(UserDto(id = conversationId), blocked, blockCsrf, context, mutableStateOf(true))
            menuAction.value = if (blocked.value) "Usuario bloqueado." else ""
        } else if (menuAction.value == "Tomar foto") {
            // Cleared first, so choosing "Tomar foto" again changes the value and runs this effect
            // again.
            menuAction.value = ""
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) takePhoto()
            else cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }
    // In a confidential private chat, every change of the list asks whether it is unlocked.
    LaunchedEffect(confidencialActivo.value, messages.value.size) {
        // Keyed by the list's size, so each added or removed message asks the server again whether
        // this user has unlocked the chat.
        if (!isGroup && confidencialActivo.value) checkConfidencialDesbloqueado(conversationId, confidencialDesbloqueado)
    }

    // The first messages shown take the stored scroll place (or the end); from then on every
    // place the list takes is stored.
    val hasMessages = messages.value.isNotEmpty()
    // Keyed by whether there are messages, so it runs when the first non-empty list arrives, from
    // the cache or from the network.
    LaunchedEffect(conversationHistoryKey, hasMessages) {
        // Once placed, later emptying and refilling of the list does not move the scroll back.
        if (!hasMessages || initialChatPositionReady.value) return@LaunchedEffect
        // -1 when nothing was stored, which lies outside any list's indices.
        val savedIndex = conversationHistoryPrefs.getInt("${conversationHistoryKey}_scroll_index", -1)
        // A stored index past the end (e.g. index 80 after the list shrank to 50) is dropped and
        // the list opens at its end.
        if (savedIndex in messages.value.indices) {
            listState.scrollToItem(savedIndex, conversationHistoryPrefs.getInt("${conversationHistoryKey}_scroll_offset", 0))
        } else {
            // With no usable stored place the chat opens at its newest message.
            listState.scrollToItem(messages.value.lastIndex)
        }
        // Setting this starts the position saver and lets the follow-the-end effect act.
        initialChatPositionReady.value = true
    }
    LaunchedEffect(conversationHistoryKey, initialChatPositionReady.value) {
        if (initialChatPositionReady.value) {
            // Emits the first visible index and its offset on every scroll; each pair is written
            // by ScrollPositionSaver under this conversation's key.
            snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
                .collect(ScrollPositionSaver(conversationHistoryPrefs, conversationHistoryKey))
        }
    }
    // A new last message is followed when it is the user's own or the list was at its end.
    val lastMessage = messages.value.lastOrNull()
    // Keyed by the last message's id, so a new temporary bubble (negative id) also triggers it and
    // the user's own send scrolls into view.
    LaunchedEffect(lastMessage?.id) {
        // Before the first placement the restore effect decides the position instead.
        if (lastMessage == null || !initialChatPositionReady.value) return@LaunchedEffect
        val lastIndex = messages.value.lastIndex
        // At the end means the last visible row is within two of the last index: with lastIndex
        // 50, a last visible row of 48 follows, 47 stays; no visible rows count as row 0.
        val atEnd = (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= lastIndex - 2
        if (atEnd || lastMessage.nativeAuthorId(isGroup) == currentUserId) listState.animateScrollToItem(lastIndex)
    }

    DisposableEffect(conversationHistoryKey) {
        // Hands the recording state to VoiceRecordingDisposable, which per the file's account
        // stops and drops an unfinished note when the page goes.
        VoiceRecordingDisposable(isGroup, conversationId, voiceRecording, voiceRecorder, voiceFile)
    }
    // Stops the recorder and sends the note, then refreshes with the full conversation state.
    val stopVoice = {
        stopVoiceAndSend(
            scope, voiceRecorder, voiceRecording, voiceFile, isGroup, conversationId, error, sending, replyMessage, voiceOneTime,
            voicePrivateMode, selectedFont, context, draft, refreshMutex, diagnosticFirstGroupLoad, lastObservedChatMessageId,
            messages, chatSoundInitialized, currentUserId, stableMessageKeys, remoteActivity, confidencialActivo,
            confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida,
            solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, likedMessages, loading, chatMode,
        )
    }
    // The recorder is started first; the callback then runs monitorVoiceLevel in the page's scope,
    // which fills the amplitudes and seconds and sends the note by itself at the limit.
    val startVoice = {
        startVoiceRecording(context, liveVoiceAmplitudes, voiceRecording, voiceSeconds, voiceRecorder, voiceFile, error) {
            scope.launch {
                monitorVoiceLevel(
                    liveVoiceAmplitudes, voiceRecording, voiceSeconds, voiceRecorder, scope, voiceFile, isGroup, conversationId,
                    error, sending, replyMessage, voiceOneTime, voicePrivateMode, selectedFont, context, draft, refreshMutex,
                    diagnosticFirstGroupLoad, lastObservedChatMessageId, messages, chatSoundInitialized, currentUserId,
                    stableMessageKeys, remoteActivity, confidencialActivo, confidencialDesbloqueado, confidencialPalabra,
                    eliminationMode, modeProposal, callsHistory, solicitudChatRecibida, solicitudChatEnviada,
                    deletionRequestsReceived, deletionRequestsSent, likedMessages, loading, chatMode,
                )
            }
        }
    }
    // Asked only when recording is not granted yet; a refusal leaves a notice instead of
    // recording.
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startVoice() else error.value = "Permite el micrófono para grabar notas de voz."
    }

    // Blank or spaces-only drafts send nothing; the text is trimmed before it is shown and sent.
    val sendText = {
        val text = draft.value.trim()
        if (text.isNotEmpty()) {
            // Takes the next negative id and moves the counter down, so the following text gets a
            // different one.
            val temporaryMessageId = nextTemporaryMessageId.intValue
            nextTemporaryMessageId.intValue = temporaryMessageId - 1
            // The font and the quoted message are read now, so the job sends what was chosen at
            // the tap even if the user changes them before it runs.
            val font = selectedFont.value
            val replyTo = replyMessage.value
            // Cleared at once so the reply bar closes with the tap.
            replyMessage.value = null
            // Shown before the request: the user is both sender fields so the bubble sits on the
            // user's side in either kind of chat, and a group's bubble has receptor 0.
            messages.value = messages.value + NativeMessageDto(
                id = temporaryMessageId, emisor_id = currentUserId, usuario_id = currentUserId,
                receptor_id = if (isGroup) 0 else conversationId, mensaje = text, fuente = font,
            )
            // Emptied right after the bubble appears; a failed send may put the text back.
            draft.value = ""
            // The job carries its temporary id and runs later in the ordered queue; trySend on the
            // unlimited channel does not wait.
            orderedSendQueue.trySend(OrderedSendJob(temporaryMessageId) {
                // The peer of a private chat sees "enviando" while the text is on its way.
                if (!isGroup) markSendingActivity(conversationId)
                // Yields null on success or the text to show; an answer that is not ok gives its
                // error, then its message, then the default text.
                val failure = try {
                    val replyId = replyTo?.id ?: 0
                    val sent = if (isGroup) ApiClient.api.sendGroupMessage(
                        conversationId, text, font, replyId = replyId, repliedName = replyTo?.nombre.orEmpty(), repliedText = replyTo?.mensaje.orEmpty(),
                    )
                    else ApiClient.api.sendPrivateMessage(conversationId, text, mode = chatMode.value, font = font, replyId = replyId)
                    if (sent.ok) null else sent.error ?: sent.message ?: "No se pudo enviar el mensaje."
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    e.message ?: "No se pudo conectar con Sin/Filtro."
                }
                // Cleared whether the send worked or not, so the peer does not keep seeing
                // "enviando".
                if (!isGroup) clearSendingActivity(conversationId)
                if (failure == null) {
                    // Refreshes and then removes the temporary bubble by its id, so the real
                    // message takes its place.
                    refreshAndPruneTemporary(
                        refreshMutex, conversationId, isGroup, messages, error, loading, remoteActivity, chatSoundInitialized,
                        lastObservedChatMessageId, currentUserId, context, diagnosticFirstGroupLoad, stableMessageKeys, confidencialActivo,
                        confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida,
                        solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, likedMessages, temporaryMessageId,
                    )
                } else {
                    // The bubble goes and the text comes back to an empty box, so nothing typed is lost.
                    messages.value = messages.value.filterNot { it.id == temporaryMessageId }
                    // The failure shows in red under the header.
                    error.value = failure
                    // Only an empty box gets the text back, so anything typed since the tap is
                    // kept.
                    if (draft.value.isBlank()) draft.value = text
                }
            })
        }
    }

    // Top to bottom: header, selection bar, pinned bar, chat request, notices, error, the list
    // taking all free height, reply bar, attachment bar and composer; the dialogs follow outside
    // this column.
    Column(Modifier.fillMaxSize().background(tokens.screenBackground)) {
        // The header: back, the tappable peer or group with avatar and subtitle, call buttons for
        // private chats, and the options menu.
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = tokens.textPrimary) }
            Row(
                Modifier.weight(1f).clickable {
                    // A group opens its profile as a web route, a private chat opens the peer's
                    // profile.
                    if (isGroup) onOpenWebRoute("native-group-profile-chat-$conversationId") else onOpenUser(conversationId)
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A group passes 0 in place of a user id; a private chat passes the peer so the
                // VIP crown can be looked up.
                NativeVipAvatar(if (isGroup) 0 else conversationId, Modifier.size(40.dp), isDarkMode) {
                    AvatarContent(isDarkMode, peerAvatar, isGroup, tokens.textPrimary)
                }
                Spacer(Modifier.width(10.dp))
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Falls back to "Grupo" or "Conversación" while the name is still blank.
                        Text(
                            peerHeader.value.name.ifBlank { if (isGroup) "Grupo" else "Conversación" }, color = tokens.textPrimary,
                            fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        // Shown only when the header data marks the peer or group verified.
                        if (peerHeader.value.verified) Icon(Icons.Filled.Verified, "Verificado", Modifier.padding(start = 4.dp).size(15.dp), tint = BrandBlue)
                    }
                    // Example for a group: 12 members, 0 online and no activity gives "12
                    // miembros"; with 3 online, "12 miembros · 3 en línea". A private chat shows
                    // its activity first, then "En línea", else nothing.
                    val subtitle = when {
                        isGroup -> listOfNotNull(
                            "${groupMembersCount.intValue} miembros".takeIf { groupMembersCount.intValue > 0 },
                            "${groupOnlineCount.intValue} en línea".takeIf { groupOnlineCount.intValue > 0 },
                            groupActivitiesText.value.takeIf { it.isNotBlank() },
                        ).joinToString(" · ")
                        remoteActivity.value == "enviando" -> "Enviando…"
                        remoteActivity.value.isNotBlank() -> remoteActivity.value
                        peerOnline.value == true -> "En línea"
                        else -> ""
                    }
                    // An empty subtitle takes no line, so the name stays centred.
                    if (subtitle.isNotEmpty()) Text(subtitle, color = tokens.textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Calls and outings exist only in private chats; each button sets callWithVideo, which
            // opens the call screen below.
            if (!isGroup) IconButton(onClick = { callWithVideo.value = false }) { Icon(Icons.Filled.Call, "Llamar", tint = tokens.textPrimary) }
            if (!isGroup) IconButton(onClick = { callWithVideo.value = true }) { Icon(Icons.Filled.Videocam, "Videollamada", tint = tokens.textPrimary) }
            if (!isGroup) IconButton(onClick = { showScheduledOutingDialog.value = true }) {
                Icon(Icons.Filled.Event, "Programar salida", tint = tokens.textPrimary)
            }
            Box {
                // The dropdown is anchored in this Box so it opens under the three-dot button.
                IconButton(onClick = { headerMenuExpanded.value = true }) { Icon(Icons.Filled.MoreVert, "Opciones del chat", tint = tokens.textPrimary) }
                DropdownMenu(headerMenuExpanded.value, { headerMenuExpanded.value = false }) {
                    // NativeConversationMenuContent returns the menu's body, called with the
                    // dropdown's column scope; its entries set the flags and menuAction read
                    // elsewhere in this function.
                    NativeConversationMenuContent(
                        isGroup, isDarkMode, headerMenuExpanded, { onOpenWebRoute("native-group-profile-chat-$conversationId") },
                        showGroupReportDialog, watchPartyDialog, chatMode, muteNotifications, backgroundPrefs, conversationId, backgroundDialog,
                        showThemePickerDialog, emptyGroupConfirm, showHtmlCreatorDialog, leaveGroupConfirm, confidencialActivo,
                        showConfidentialDialog, onceMedia, eliminationMode, menuAction, blockStateLoaded, blockCsrf,
                    )(this)
                }
            }
        }
        // Selection mode: how many are chosen, deleting them, or leaving the mode.
        if (selectedMessageIds.value.isNotEmpty()) Row(
            Modifier.fillMaxWidth().background(tokens.surfaceCard).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count of chosen messages, which also titles the bulk delete confirmation.
            Text("${selectedMessageIds.value.size} seleccionados", color = tokens.textPrimary, modifier = Modifier.weight(1f))
            // Only opens the confirmation; the delete runs from its dialog.
            IconButton(onClick = { showBulkDeleteConfirm.value = true }) { Icon(Icons.Filled.Delete, "Eliminar seleccionados", tint = Red) }
            // Emptying the set hides this bar and ends selection mode.
            IconButton(onClick = { selectedMessageIds.value = emptySet() }) { Icon(Icons.Filled.Close, "Cancelar selección", tint = tokens.textPrimary) }
        }
        // Shows the summary only; the id being non-zero alone is not enough.
        if (pinnedMessageId.intValue != 0 && pinnedSummary.value.isNotBlank()) {
            Row(
                Modifier.fillMaxWidth().background(tokens.surfaceCard).padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                // The pin icon in the brand red, matching other destructive and marked items.
                Icon(Icons.Filled.PushPin, "Mensaje fijado", Modifier.size(16.dp), tint = Red)
                Text(pinnedSummary.value, color = tokens.textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // A received chat request; both answers refresh the conversation afterwards with the full
        // state.
        if (solicitudChatRecibida.value) Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Quiere chatear contigo.", color = tokens.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = {
                scope.launch {
                    acceptChatRequest(
                        conversationId, refreshMutex, isGroup, diagnosticFirstGroupLoad, lastObservedChatMessageId, messages, chatSoundInitialized,
                        currentUserId, context, stableMessageKeys, remoteActivity, confidencialActivo, confidencialDesbloqueado, confidencialPalabra,
                        eliminationMode, modeProposal, callsHistory, solicitudChatRecibida, solicitudChatEnviada, deletionRequestsReceived,
                        deletionRequestsSent, likedMessages, error, loading,
                    )
                }
            }) { Text("Aceptar") }
            TextButton(onClick = {
                scope.launch {
                    rejectChatRequest(
                        conversationId, refreshMutex, isGroup, diagnosticFirstGroupLoad, lastObservedChatMessageId, messages, chatSoundInitialized,
                        currentUserId, context, stableMessageKeys, remoteActivity, confidencialActivo, confidencialDesbloqueado, confidencialPalabra,
                        eliminationMode, modeProposal, callsHistory, solicitudChatRecibida, solicitudChatEnviada, deletionRequestsReceived,
                        deletionRequestsSent, likedMessages, error, loading,
                    )
                }
            }) { Text("Rechazar", color = Red) }
        }
        // Shown while the user's own request is waiting.
        if (solicitudChatEnviada.value) NativeConversationNotice("Solicitud de chat enviada.", tokens.textMuted)
        // Tells whether the unlock word is still needed.
        if (confidencialActivo.value) NativeConversationNotice(
            if (confidencialDesbloqueado.value) "Modo confidencial: desbloqueado" else "Modo confidencial: escribe la palabra para desbloquear", tokens.textMuted,
        )
        // Any text left in menuAction shows as a notice, except the command texts themselves,
        // which never show.
        menuAction.value.takeIf { it.isNotBlank() && it !in nativeMenuCommands }?.let { NativeConversationNotice(it, tokens.textPrimary) }
        // Under the notices, in red.
        error.value?.let { Text(it, color = Red, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }
        // Layers in order: the group's backdrop, the chat's own background over it, then the list
        // on top.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (isGroup) NativeGroupChatBackdrop(groupConfig.value, backgroundBlur.floatValue, activeGameTheme.value)
            customBackground.value?.let { NativeLocalChatBackdrop(it) }
            val items = messages.value
            // An empty list shows the placeholder while loading, else the empty notice centred.
            if (items.isEmpty()) {
                if (loading.value) NativeLoadingPlaceholderContent()
                else Text("Aún no hay mensajes.", color = tokens.textMuted, modifier = Modifier.align(Alignment.Center))
            }
            // The row drawer is built once per composition with everything a row's actions touch,
            // and called for each visible index below.
            val rowContent = NativeConversationItemsIndexedContent(
                items, currentUserId, tokens.isGhost, isGroup, isDarkMode, stableMessageKeys, conversationId, initialChatPositionReady,
                seenMessageAnimationKeys, animatingDeleteMessageIds, selectedMessage, replyMessage, photoViewerTarget,
                deletionRequestsReceived, deletionRequestsSent, selectedMessageIds, showBulkDeleteConfirm, reactionMessageId, scope,
                refreshMutex, diagnosticFirstGroupLoad, lastObservedChatMessageId, messages, chatSoundInitialized, context,
                confidencialActivo, confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory,
                solicitudChatRecibida, solicitudChatEnviada, error, loading, { msg -> onOpenUser(msg.nativeAuthorId(isGroup)) },
                listState, revealedSecretTexts, stickerPlaybackPrefs, stickerSendPlaybackMessageId, sharedPackPreview, sharedPackLoading,
                peerAvatar, shareLoading, shareDialogMessage, shareSelected, shareUsers, shareGroups, pendingUploadProgress, onceLoading,
                onceTargetIds, onceMessage, stickerPreviewPath, stickerPreviewRemoteId, tokens.textPrimary, deletionRequestBusyId,
                remoteActivity, likedMessages, sinReactionMessage, sinReactionAmount, sinReactionIsOwn, sinReactionBalance, sinReactionTotal,
            )
            // The list keeps its position through listState, which the restore and saver effects
            // above read and write.
            LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(vertical = 8.dp)) {
                // Rows are keyed by message id; temporary bubbles have negative ids, so a bubble
                // and the real message that replaces it are separate rows.
                items(
                    count = items.size,
                    key = ItemsIndexedKeyLambda({ _, message -> message.id }, items),
                    contentType = ItemsIndexedContentTypeLambda(items),
                ) { index -> rowContent(this, index) }
            }
        }
        // Shows the quoted author and text on one line; the close button only clears the reply.
        replyMessage.value?.let { quoted ->
            Row(Modifier.fillMaxWidth().background(tokens.surfaceCard).padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Respondiendo a ${cleanNativeDisplayName(quoted.nombre)}: ${quoted.mensaje}", color = tokens.textPrimary, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
                IconButton(onClick = { replyMessage.value = null }) { Icon(Icons.Filled.Close, "Cancelar respuesta", tint = tokens.textPrimary) }
            }
        }
        // Shows the head of the queue; more counts the rest, e.g. three picked files give "(+2)".
        pendingAttachmentUri.value?.let { uri ->
            val name = nativeAttachmentDisplayName(context, uri)
            val more = pendingQueue.value.size - 1
            Row(Modifier.fillMaxWidth().background(tokens.surfaceCard).padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Adjunto: $name" + (if (more > 0) " (+$more)" else "") + (if (onceMedia.value) " · ver una vez" else ""),
                    color = tokens.textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
                // Drops the whole queue, not just the head.
                IconButton(onClick = { pendingQueue.value = emptyList(); pendingAttachmentUri.value = null }) {
                    Icon(Icons.Filled.Close, "Quitar adjunto", tint = tokens.textPrimary)
                }
                // Disabled while any upload runs. A file is a video when its MIME type, from the
                // resolver or else guessed from its name, starts with "video/".
                TextButton(enabled = !sending.value, onClick = {
                    val isVideo = (context.contentResolver.getType(uri) ?: java.net.URLConnection.guessContentTypeFromName(name).orEmpty()).startsWith("video/")
                    when {
                        // In a group every item, video included, goes straight out; a successful
                        // send asks for a refresh.
                        isGroup -> scope.launch {
                            val sent = sendGroupAttachment(
                                context, conversationId, uri, onceMedia.value, selectedFont, replyMessage, draft, pendingQueue, pendingAttachmentUri, sending, error,
                            )
                            if (sent) realtimeRefreshRequests.trySend(Unit)
                        }
                        // A private video is watched in its preview first; it leaves the queue for it.
                        isVideo -> {
                            // The preview takes the trimmed draft as its text and
                            // "ver_una_vez_video" or "normal" as its mode, from the view-once
                            // switch.
                            pendingVideo.value = PendingNativeVideo(
                                uri, name, draft.value.trim(), if (onceMedia.value) "ver_una_vez_video" else "normal", onceMedia.value, false, false,
                            )
                            // The video leaves the queue now, and the next item, if any, shows in
                            // the bar.
                            pendingQueue.value = pendingQueue.value.drop(1)
                            pendingAttachmentUri.value = pendingQueue.value.firstOrNull()
                        }
                        else -> sendPrivateAttachment(
                            scope, context, conversationId, currentUserId, replyMessage, messages, pendingUploadProgress, chatMode, remoteActivity,
                            selectedFont, sending, error, pendingAttachmentUri, draft, pendingQueue, uri, onceMedia.value, draft.value,
                        )
                    }
                }) { Text("Enviar adjunto") }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // While recording, the bar with the level, the seconds, the options and the stop
            // button replaces the whole composer.
            if (voiceRecording.value) {
                NativeVoiceRecordingBar(liveVoiceAmplitudes, voiceSeconds, voiceOneTime, voicePrivateMode, stopVoice)
            } else {
                // The composer's icons are a little smaller than usual, so that the field keeps room.
                IconButton(onClick = { pickAttachments.launch("*/*") }, Modifier.size(40.dp)) { Icon(Icons.Filled.AttachFile, "Adjuntar", tint = tokens.textPrimary) }
                // Opens the font picker; the icon turns red while a font other than the system's
                // is chosen.
                IconButton(onClick = { showFontPicker.value = true }, Modifier.size(40.dp)) {
                    Icon(Icons.Filled.TextFields, "Fuente", tint = if (selectedFont.value.isBlank()) tokens.textPrimary else Red)
                }
                // The sticker picker opens from inside the field, which keeps the row's room.
                OutlinedTextField(
                    draft.value, { draft.value = it }, placeholder = { Text("Escribe un mensaje") }, modifier = Modifier.weight(1f), maxLines = 5,
                    trailingIcon = { IconButton(onClick = { showStickerPicker.value = true }) { Icon(Icons.Filled.Face, "Stickers", tint = tokens.textPrimary) } },
                )
                // Starts recording at once when the microphone is allowed, else asks first and
                // starts on a grant.
                IconButton(onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startVoice()
                    else microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                }, Modifier.size(40.dp)) { Icon(Icons.Filled.Mic, "Grabar nota de voz", tint = tokens.textPrimary) }
                // Enabled only with non-blank text, matching the check inside sendText; the
                // content shows whether a send is running.
                Button(onClick = sendText, enabled = draft.value.isNotBlank()) { SendButtonContent(sending.value)(this) }
            }
        }
    }

    // A message's actions, opened by a long press.
    selectedMessage.value?.let { chosen ->
        val close = { selectedMessage.value = null }
        // Whether the chosen message is the user's own decides whether "Ignorar" is offered.
        val mine = chosen.nativeAuthorId(isGroup) == currentUserId
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {},
            dismissButton = { TextButton(onClick = close) { Text("Cerrar") } },
            text = {
                Column {
                    // Each action closes this dialog after it starts; the pin, save and ignore
                    // calls clear selectedMessage themselves.
                    TextButton(onClick = { ReplyToMessageAction(chosen, replyMessage)(); close() }) { Text("Responder") }
                    // Adds or removes the message's id, which opens selection mode when the set
                    // becomes non-empty.
                    TextButton(onClick = { toggleMessageSelection(selectedMessageIds, showBulkDeleteConfirm, chosen.id); close() }) { Text("Seleccionar") }
                    TextButton(onClick = {
                        scope.launch { pinChatMessage(isGroup, conversationId, chosen, pinnedMessageId, pinnedSummary, selectedMessage, error) }
                    }) { Text("Fijar") }
                    // The save's notice is left in menuAction.
                    TextButton(onClick = { scope.launch { saveChatMessage(isGroup, chosen, conversationId, menuAction, selectedMessage, error) } }) {
                        Text("Guardar")
                    }
                    // Fills the forward dialog's lists before this dialog closes.
                    TextButton(onClick = {
                        OpenShareDialog(chosen, scope, shareDialogMessage, shareSelected, shareLoading, shareUsers, shareGroups, error)(); close()
                    }) { Text("Reenviar") }
                    // Only a private chat's messages from the peer can be ignored; the list is
                    // refreshed afterwards.
                    if (!isGroup && !mine) TextButton(onClick = {
                        scope.launch {
                            ignoreChatMessage(
                                conversationId, chosen, refreshMutex, isGroup, diagnosticFirstGroupLoad, lastObservedChatMessageId, messages,
                                chatSoundInitialized, currentUserId, context, stableMessageKeys, remoteActivity, confidencialActivo,
                                confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida,
                                solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, likedMessages, error, loading, selectedMessage,
                            )
                        }
                    }) { Text("Ignorar") }
                    // Hands the message to the confirmation instead of deleting it here.
                    TextButton(onClick = { pendingDeleteMessage.value = chosen; deleteMessageConfirm.value = true; close() }) { Text("Eliminar", color = Red) }
                }
            },
        )
    }
    // Shown only while both the flag and the chosen message are set; either button clears both.
    pendingDeleteMessage.value?.takeIf { deleteMessageConfirm.value }?.let { chosen ->
        AlertDialog(
            onDismissRequest = { deleteMessageConfirm.value = false; pendingDeleteMessage.value = null },
            title = { Text("¿Eliminar este mensaje?") },
            confirmButton = {
                NativeDeleteMessageConfirmButtons(
                    scope, isGroup, chosen, conversationId, animatingDeleteMessageIds, messages, refreshMutex, diagnosticFirstGroupLoad,
                    lastObservedChatMessageId, chatSoundInitialized, currentUserId, context, stableMessageKeys, confidencialActivo,
                    confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida,
                    solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, error, loading, deleteMessageConfirm,
                    pendingDeleteMessage, selectedMessage, remoteActivity, likedMessages, menuAction,
                )()
            },
            dismissButton = { TextButton(onClick = { deleteMessageConfirm.value = false; pendingDeleteMessage.value = null }) { Text("Cancelar") } },
        )
    }
    // The ids are copied before the dialog closes, so later changes to the selection do not change
    // what is deleted.
    if (showBulkDeleteConfirm.value) AlertDialog(
        onDismissRequest = { showBulkDeleteConfirm.value = false },
        title = { Text("¿Eliminar ${selectedMessageIds.value.size} mensajes?") },
        confirmButton = {
            TextButton(onClick = {
                val ids = selectedMessageIds.value.toList()
                showBulkDeleteConfirm.value = false
                scope.launch {
                    deleteSelectedMessages(
                        ids, isGroup, conversationId, animatingDeleteMessageIds, messages, refreshMutex, diagnosticFirstGroupLoad,
                        lastObservedChatMessageId, chatSoundInitialized, currentUserId, context, stableMessageKeys, remoteActivity,
                        confidencialActivo, confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory,
                        solicitudChatRecibida, solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, likedMessages, error,
                        loading, selectedMessageIds, menuAction,
                    )
                }
            }) { Text("Eliminar", color = Red) }
        },
        dismissButton = { TextButton(onClick = { showBulkDeleteConfirm.value = false }) { Text("Cancelar") } },
    )
    // Opened by the menu's text itself; cancelling or dismissing clears menuAction, which hides
    // the dialog.
    if (menuAction.value == "Eliminar chat para ambos") AlertDialog(
        onDismissRequest = { menuAction.value = "" },
        title = { Text("¿Eliminar el chat para ambos?") },
        confirmButton = {
            TextButton(onClick = {
                menuAction.value = ""
                scope.launch {
                    // Cleared first so the dialog closes as the request starts.
                    val result = runCatching { ApiClient.api.privateChatControl(conversationId, "eliminar_chat_ambos") }.getOrNull()
                    if (result != null && (result.ok || result.success)) {
                        // The list is emptied at once, the server's message or a default becomes
                        // the notice, and a refresh follows.
                        messages.value = emptyList()
                        menuAction.value = result.message ?: "Chat eliminado para ambos."
                        realtimeRefreshRequests.trySend(Unit)
                    } else error.value = result?.error ?: "No se pudo eliminar el chat."
                }
            }) { Text("Eliminar", color = Red) }
        },
        dismissButton = { TextButton(onClick = { menuAction.value = "" }) { Text("Cancelar") } },
    )
    // Activation trims the word and, once it succeeds, sets the three confidential values and
    // closes this dialog.
    if (showConfidentialDialog.value) AlertDialog(
        onDismissRequest = { showConfidentialDialog.value = false },
        title = { Text("Modo confidencial") },
        text = { OutlinedTextField(confidentialWord.value, { confidentialWord.value = it }, label = { Text("Palabra para desbloquear") }, singleLine = true) },
        confirmButton = {
            TextButton(enabled = !confidentialBusy.value, onClick = {
                scope.launch {
                    activateConfidentialMode(
                        conversationId, confidentialWord.value.trim(), confidentialBusy, confidencialActivo, confidencialDesbloqueado,
                        confidencialPalabra, showConfidentialDialog, menuAction, refreshMutex, isGroup, diagnosticFirstGroupLoad,
                        lastObservedChatMessageId, messages, chatSoundInitialized, currentUserId, context, stableMessageKeys, remoteActivity,
                        eliminationMode, modeProposal, callsHistory, solicitudChatRecibida, solicitudChatEnviada, deletionRequestsReceived,
                        deletionRequestsSent, likedMessages, error, loading,
                    )
                }
            }) { Text("Activar") }
        },
        dismissButton = { TextButton(onClick = { showConfidentialDialog.value = false }) { Text("Cancelar") } },
    )
    // Forwarding: every user and group the server offers, each chosen by its row or its box.
    shareDialogMessage.value?.let {
        // Open while a message is being forwarded; Cancel or dismiss drops it, leaving the chosen
        // keys as they were.
        AlertDialog(
            onDismissRequest = { shareDialogMessage.value = null },
            title = { Text("Reenviar a…") },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Keys are "usuario:<id>" and "grupo:<id>", so a user and a group with the
                    // same number stay apart; users come first.
                    val recipients = shareUsers.value.map { "usuario:${it.id}" to it } + shareGroups.value.map { "grupo:${it.id}" to it }
                    items(recipients.size) { index ->
                        val (key, recipient) = recipients[index]
                        // Tapping the row and tapping the box both toggle the same key.
                        Row(Modifier.fillMaxWidth().clickable(onClick = ShareItemClickToggle(key, shareSelected)), verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(key in shareSelected.value, ShareItemCheckToggle(key, shareSelected))
                            Text(cleanNativeDisplayName(recipient.nombre))
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = shareSelected.value.isNotEmpty() && !shareLoading.value, onClick = {
                    scope.launch { shareMessageToMany(isGroup, conversationId, shareDialogMessage, shareSelected, shareLoading, menuAction, error) }
                }) { Text("Enviar") }
            },
            dismissButton = { TextButton(onClick = { shareDialogMessage.value = null }) { Text("Cancelar") } },
        )
    }
    // The call screen covers the page until it closes, which clears callWithVideo.
    callWithVideo.value?.let { withVideo ->
        NativeCallScreen(conversationId, peerHeader.value.name, 0, withVideo) { callWithVideo.value = null }
    }
    // The outing dialog; its submit sends the four values and refreshes the chat through the
    // refresh channel.
    if (showScheduledOutingDialog.value) Dialog(onDismissRequest = { showScheduledOutingDialog.value = false }) {
        Surface(shape = RoundedCornerShape(18.dp), color = tokens.screenBackground) {
            ScheduledOutingDialogContent(
                tokens.textPrimary, tokens.textMuted, outingName, outingDate, outingTime, outingReminder, scheduledOutingBusy.value,
                { showScheduledOutingDialog.value = false }, isDarkMode,
            ) { name, date, time, reminder ->
                scope.launch {
                    scheduleOuting(conversationId, name, date, time, reminder, realtimeRefreshRequests, scheduledOutingBusy, showScheduledOutingDialog, error)
                }
            }
        }
    }
    // An opened attachment full screen (a view-once item alone), or a view-once text.
    photoViewerTarget.value?.let { target -> NativePhotoViewer(target, messages.value) { photoViewerTarget.value = null } }
    // The group menu's "Crear HTML + CSS": the page's HTML and its style, sent as one message.
    if (showHtmlCreatorDialog.value) AlertDialog(
        onDismissRequest = { showHtmlCreatorDialog.value = false },
        title = { Text("Crear HTML + CSS") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The payload puts the style first: CSS "p{color:red}" with HTML "<p>Hola</p>"
                // gives "<style>p{color:red}</style><p>Hola</p>"; blank CSS sends the HTML alone.
                OutlinedTextField(htmlCode.value, { htmlCode.value = it }, label = { Text("HTML") }, maxLines = 6)
                OutlinedTextField(cssCode.value, { cssCode.value = it }, label = { Text("CSS") }, maxLines = 6)
            }
        },
        confirmButton = {
            TextButton(enabled = htmlCode.value.isNotBlank() && !htmlSending.value, onClick = {
                val payload = (if (cssCode.value.isBlank()) "" else "<style>${cssCode.value.trim()}</style>") + htmlCode.value.trim()
                scope.launch {
                    sendHtml(
                        conversationId, payload, htmlSending, selectedFont, context, showHtmlCreatorDialog, refreshMutex, isGroup,
                        diagnosticFirstGroupLoad, lastObservedChatMessageId, messages, chatSoundInitialized, currentUserId, stableMessageKeys,
                        remoteActivity, confidencialActivo, confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal,
                        callsHistory, solicitudChatRecibida, solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, likedMessages,
                        error, loading,
                    )
                    // The fields are cleared only when the send closed the dialog, so a failed
                    // publish keeps the code typed.
                    if (!showHtmlCreatorDialog.value) { htmlCode.value = ""; cssCode.value = "" }
                }
            }) { Text(if (htmlSending.value) "Publicando…" else "Publicar") }
        },
        dismissButton = { TextButton(onClick = { showHtmlCreatorDialog.value = false }) { Text("Cancelar") } },
    )
    // A tapped sticker, large.
    stickerPreviewPath.value?.let { path -> NativeStickerPreviewDialog(path) { stickerPreviewPath.value = null } }
    // The sticker picker: a sent sticker closes it and refreshes the thread; a shared pack's link
    // goes to the composer.
    if (showStickerPicker.value) NativeStickerPickerDialog({ showStickerPicker.value = false }, { link ->
        draft.value = link
        // A shared pack's link is put in the composer as the draft, replacing what was typed.
        showStickerPicker.value = false
    }) { file ->
        sendChatSticker(isGroup, conversationId, file, chatMode.value, selectedFont.value).also { failure ->
            if (failure == null) {
                // Only a sticker sent without failure closes the picker and asks for a refresh;
                // the failure text is returned to the picker either way.
                showStickerPicker.value = false
                realtimeRefreshRequests.trySend(Unit)
            }
        }
    }
    // A pack shared by link in a message, previewed before it is imported.
    sharedPackPreview.value?.let { pack -> NativeSharedStickerPackDialog(pack, sharedPackLoading.value) { sharedPackPreview.value = null } }
    // The font of what the user sends: the catalogue file's name, or blank for the system's.
    if (showFontPicker.value) NativeFontPickerDialog(selectedFont.value, isDarkMode, { selectedFont.value = it?.archivo.orEmpty() }) {
        // Picking a font stores its file name, or blank for none; closing only hides the picker.
        showFontPicker.value = false
    }
    // While an upload runs, the video preview cannot be dismissed.
    pendingVideo.value?.let { video ->
        Dialog(onDismissRequest = { if (!sending.value) pendingVideo.value = null }) {
            // The preview sits on the Ink colour, apart from the page's theme.
            Surface(shape = RoundedCornerShape(18.dp), color = Ink) {
                // Builds the preview and draws it; its close clears the pending video.
                NativeVideoPreviewContent(video, isDarkMode, { pendingVideo.value = null }, sending.value) {
                    scope.launch {
                        sendPendingVideo(
                            video, sending, context, currentUserId, conversationId, selectedFont, messages, pendingUploadProgress, chatMode,
                            replyMessage, remoteActivity, draft, error, pendingVideo,
                        )
                        // Asks for the private chat's refresh after the video's send, whether or
                        // not it went through.
                        refreshPrivateChatAfterSend(conversationId)
                    }
                }.render()
            }
        }
    }
    // The opened view-once text in its own dialog; closing drops it from state.
    onceMessage.value?.let { opened ->
        AlertDialog(
            onDismissRequest = { onceMessage.value = null },
            title = { Text("Contenido de una sola vista") },
            text = { Text(opened.mensaje) },
            confirmButton = { TextButton(onClick = { onceMessage.value = null }) { Text("Cerrar") } },
        )
    }
    // A group's dialogs take the group state and a callback that asks for a refresh; a private
    // chat only has its background dialog.
    if (isGroup) NativeGroupConversationDialogs(
        conversationId, currentUserId, isDarkMode, scope, messages, error, menuAction, groupConfig, activeGameTheme, customBackground,
        backgroundBlur, backgroundPrefs, conversationHistoryKey, actionBusy, themeSaving, backgroundDialog, showThemePickerDialog,
        emptyGroupConfirm, leaveGroupConfirm, showGroupReportDialog, reactionMessageId, sinReactionMessage, sinReactionAmount,
        sinReactionIsOwn, sinReactionBalance, sinReactionTotal, proposalRecipientId, proposalRecipientName, proposalDraft,
        incomingPvProposal, pvRespondBusy, onOpenPrivateChat, onBack, { realtimeRefreshRequests.trySend(Unit) },
    ) else NativePrivateChatBackgroundDialog(backgroundDialog, backgroundPrefs, conversationHistoryKey, customBackground, error)
}

/** The header menu's entries that are commands for the screen, not notices to show. */
private val nativeEliminationModes = mapOf(
    "Eliminación Normal" to "normal", "Eliminación Democracia" to "democracia", "Eliminación Sin democracia" to "sin_democracia",
)
/**
 * Every text the header menu uses as a command; the notice line under the header never shows
 * these.
 */
private val nativeMenuCommands = nativeEliminationModes.keys + setOf("Bloquear usuario", "Eliminar chat para ambos", "Tomar foto")

/**
 * A one-line notice under the header, in the colour given.
 */
@Composable
private fun NativeConversationNotice(text: String, color: androidx.compose.ui.graphics.Color) {
    Text(text, color = color, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
}
