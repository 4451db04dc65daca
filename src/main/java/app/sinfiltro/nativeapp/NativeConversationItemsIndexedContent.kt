/*
 * One row of the conversation's message list, as the list's indexed item content: the message at
 * the index, on the right when the signed-in user wrote it, in a bubble with its text and date (or
 * "Enviando…" while it is a temporary bubble), with a tick, or two once seen, on the user's own
 * messages; a voice note or an MP3 shows its player instead of the text (a private note through the
 * earpiece, a one-time note only once); in a group, other members' messages carry their avatar (with the VIP crown) and name,
 * both opening their profile. A message that arrives after the list took its first position enters
 * with an animation, once per animation key. The captured state is the whole conversation's, so
 * the message actions work on it from the row: a tap replies (or toggles the selection while
 * selecting), a long press opens the message's actions; the quote jumps to the quoted message;
 * view-once, secret and attached messages open through their own actions; a peer's request to
 * delete a message for both is accepted here, and a message being deleted fades out. A text shows
 * its font blocks, links and @mentions formatted, in the message's font; an HTML message is drawn
 * as its page; an attachment carries its type badge, and a photo shows small and opens the
 * full-screen viewer; a sticker shows its image (its sound played once) and opens its preview; a
 * shared sticker pack's link opens the pack's preview.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.NativeCallDto
import app.sinfiltro.nativeapp.data.NativeConsumeOnceResponse
import app.sinfiltro.nativeapp.data.NativeDeletionRequestDto
import app.sinfiltro.nativeapp.data.NativeMessageDto
import app.sinfiltro.nativeapp.data.NativeModeProposalDto
import app.sinfiltro.nativeapp.data.ShareRecipientDto
import app.sinfiltro.nativeapp.ui.theme.LocalSinFiltroTokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

// Holds the captured state for the indexed message items in the conversation list.
internal class NativeConversationItemsIndexedContent(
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
    private val listState: LazyListState,
    private val revealedSecretTexts: SnapshotStateMap<Int, String>,
    private val stickerPlaybackPrefs: SharedPreferences,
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
    private val fg: Color,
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
    override fun invoke(scope: LazyItemScope, index: Int) {
        val tokens = LocalSinFiltroTokens.current
        val msg = items[index]
        val mine = msg.nativeAuthorId(isGroup) == currentUserId
        val authorColor = nativeAuthorColor(msg.nativeAuthorId(isGroup))
        // A temporary bubble hands its key to the real message, so the key, not the id, decides
        // whether the entrance already played. Rows drawn before the first position start shown.
        val messageAnimationKey = stableMessageKeys[msg.id] ?: msg.id
        val messageEntranceStarted = remember(messageAnimationKey) {
            mutableStateOf(!initialChatPositionReady.value || seenMessageAnimationKeys[messageAnimationKey] == true)
        }
        LaunchedEffect(messageAnimationKey) {
            MessageEntranceAnimation(seenMessageAnimationKeys, messageAnimationKey, initialChatPositionReady, messageEntranceStarted)()
        }
        val messageEntranceProgress = animateFloatAsState(if (messageEntranceStarted.value) 1f else 0f, tween(260), label = "entrada")
        // A message being deleted fades out while its delete animation plays (720 ms).
        val deleteProgress = animateFloatAsState(if (msg.id in animatingDeleteMessageIds.value) 0f else 1f, tween(700), label = "borrado")
        val selected = msg.id in selectedMessageIds.value
        Row(
            with(scope) { Modifier.animateItem() }.fillMaxWidth()
                .background(if (selected) BrandBlue.copy(alpha = 0.18f) else Color.Transparent)
                .padding(horizontal = 10.dp, vertical = 3.dp)
                .graphicsLayer(MessageEntranceGraphicsLayer(mine, messageEntranceProgress))
                .graphicsLayer { alpha = deleteProgress.value },
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            if (isGroup && !mine) {
                Box(Modifier.size(30.dp).clickable { onOpenProfile(msg) }) {
                    NativeVipAvatarContent(isGroup, msg, darkMode, authorColor)()
                }
                Spacer(Modifier.width(6.dp))
            }
            val textColor = if (mine) tokens.bubbleTextOutgoing else tokens.bubbleTextIncoming
            // A tap replies (or, while selecting, toggles the selection); a long press opens the
            // message's actions (or toggles it too).
            Column(
                Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(tokens.cardRadius))
                    .background(if (mine) tokens.bubbleOutgoing else tokens.bubbleIncoming)
                    .combinedClickable(
                        onClick = ReplyOrSelectMessageAction(msg, msg.ver_una_vez == 1, selectedMessageIds, replyMessage, animatingDeleteMessageIds, showBulkDeleteConfirm),
                        onLongClick = NativeMessageSelectOrDetailTap(msg, selectedMessageIds, showBulkDeleteConfirm, selectedMessage),
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                if (isGroup && !mine) Text(
                    cleanNativeDisplayName(msg.nombre), color = Color(authorColor), fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { onOpenProfile(msg) }
                )
                // The quoted message, which takes the list to it.
                val quotedId = msg.respuesta_id ?: 0
                if (quotedId > 0) Text(
                    "↪ " + msg.respondido_texto.orEmpty(), color = textColor.copy(alpha = 0.75f), fontSize = 12.sp, maxLines = 2,
                    modifier = Modifier.clickable(onClick = ScrollToQuotedMessageAction(this@NativeConversationItemsIndexedContent.scope, messages, quotedId, listState)),
                )
                val actionScope = this@NativeConversationItemsIndexedContent.scope
                val audioPath = msg.archivo?.takeIf { msg.tipo == "audio" && it.isNotBlank() }
                when {
                    audioPath != null -> NativeChatVoicePlayer(
                        path = audioPath, tint = textColor, groupId = if (isGroup) conversationId else 0, messageId = msg.id,
                        isMine = mine, darkMode = darkMode, privateVoice = msg.tipo_mensaje == "voz_privada",
                        singlePlayback = msg.ver_una_vez == 1,
                        // A received one-time note is reported played, so the server gives it no more.
                        onEnded = { if (msg.ver_una_vez == 1 && !mine) actionScope.launchSafely { consumePlayedOnce(isGroup, conversationId, msg.id) } },
                        musicTitle = audioPath.substringAfterLast('/').takeIf { it.endsWith(".mp3", ignoreCase = true) },
                    )
                    // View once: opened through the server, which lets it open a single time.
                    msg.ver_una_vez == 1 && !mine -> TextButton(
                        if (msg.tipo == "texto") ConsumeOnceClick(actionScope, onceLoading, isGroup, conversationId, msg, onceTargetIds, onceMessage, error)
                        else OpenAttachmentClick(msg, actionScope, selectedMessageIds, showBulkDeleteConfirm, onceLoading, isGroup, conversationId, msg.tipo == "video", photoViewerTarget, error),
                    ) { Text("Ver una vez", color = textColor) }
                    msg.tipo_mensaje == "secreto" && !mine -> Text(
                        revealedSecretTexts[msg.id] ?: "Mensaje secreto · toca para revelar", color = textColor, fontSize = 15.sp,
                        modifier = Modifier.clickable(onClick = RevealSecretMessageAction(actionScope, msg, revealedSecretTexts, messages, error)),
                    )
                    msg.tipo == "sticker" && !msg.archivo.isNullOrBlank() -> NativeStickerMessage(
                        msg, stickerPlaybackPrefs, stickerSendPlaybackMessageId,
                        NativeMessageStickerPreviewTap(msg, selectedMessageIds, showBulkDeleteConfirm, stickerPreviewPath, stickerPreviewRemoteId),
                    )
                    msg.tipo == "html" || msg.es_html == 1 -> NativeHtmlMessage(msg.mensaje)
                    // Font blocks, links and @mentions; the message's own font covers the rest.
                    else -> {
                        val (formatted, family) = rememberFormattedChatText(msg.mensaje, msg.fuente, highlightMentions = true)
                        Text(formatted, color = textColor, fontSize = 15.sp, fontFamily = family)
                    }
                }
                // A shared sticker pack's link opens the pack's preview (or, while selecting, toggles the selection).
                nativeSharedStickerPackToken(msg.mensaje)?.let { token ->
                    val packError = remember(msg.id) { mutableStateOf("") }
                    TextButton(
                        ToggleOrLoadSharedPackAction(
                            msg, LoadSharedPackPreviewAction(token, "", actionScope, sharedPackPreview, sharedPackLoading, packError),
                            selectedMessageIds, showBulkDeleteConfirm,
                        ),
                    ) { Text("Ver paquete de stickers", color = textColor) }
                    if (packError.value.isNotBlank()) Text(packError.value, color = textColor, fontSize = 12.sp)
                }
                // An attachment other than a voice note or a sticker (shown above) carries its type
                // badge; a photo shows small and opens full screen.
                if (audioPath == null && msg.tipo != "sticker" && !msg.archivo.isNullOrBlank()) {
                    val mime = msg.mime ?: msg.mime_type ?: msg.tipo_mime ?: ""
                    val sinMimeDetected = remember(msg.id) { mutableStateOf(msg.tipo_sinf ?: msg.tipo_sin ?: "") }
                    val isImage = msg.tipo == "imagen" || mime.startsWith("image/")
                    NativePrivateAttachmentTypeLabel(msg.archivo.endsWith(".sin"), isImage, msg.tipo == "video", mime, sinMimeDetected)
                    if (isImage && msg.ver_una_vez != 1 && msg.id > 0) SinfGenericMedia(
                        msg.archivo, "chat", Modifier.size(180.dp).clickable {
                            NativePhotoViewerSelectionCallback(msg, selectedMessageIds, photoViewerTarget, showBulkDeleteConfirm)(
                                NativePhotoTarget(msg.archivo, if (isGroup) conversationId else 0, msg.id),
                            )
                        },
                        showControls = false, contentDescription = "Foto ${msg.id}",
                    )
                }
                if (audioPath == null && msg.tipo != "sticker" && !msg.archivo.isNullOrBlank() && msg.ver_una_vez != 1) TextButton(
                    NativeMessageOpenAttachmentTap(msg, isGroup, conversationId, msg.tipo == "video", selectedMessageIds, showBulkDeleteConfirm, photoViewerTarget),
                ) { Text("Abrir adjunto", color = textColor) }
                // The peer asked to delete this message for both; accepting removes it on both sides.
                deletionRequestsReceived.value[msg.id.toString()]?.let { request ->
                    Text("Pide eliminarlo para ambos", color = textColor, fontSize = 12.sp)
                    TextButton(
                        AcceptDeletionRequestAction(
                            request.solicitud_id.takeIf { it > 0 } ?: request.id, actionScope, deletionRequestBusyId, conversationId, request,
                            animatingDeleteMessageIds, messages, refreshMutex, isGroup, diagnosticFirstGroupLoad, lastObservedChatMessageId,
                            chatSoundInitialized, currentUserId, context, stableMessageKeys, remoteActivity, confidencialActivo,
                            confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida,
                            solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, likedMessages, error, loading,
                        ),
                    ) { Text("Aceptar eliminación", color = textColor) }
                }
                val status = when {
                    msg.id < 0 -> "Enviando…"
                    deletionRequestsSent.value.containsKey(msg.id.toString()) -> msg.fecha + "  · eliminación pendiente"
                    mine -> msg.fecha + if (msg.visto == 1) "  ✓✓" else "  ✓"
                    else -> msg.fecha
                }
                Text(status, color = textColor.copy(alpha = 0.7f), fontSize = 10.sp)
                if (isGroup && msg.id > 0) NativeGroupMessageSocialRow(
                    msg, conversationId, this@NativeConversationItemsIndexedContent.scope, likedMessages,
                    ShowReactionPickerAction(isGroup, msg, selectedMessageIds, reactionMessageId),
                    StartSinReactionAction(
                        msg, this@NativeConversationItemsIndexedContent.scope, sinReactionMessage, sinReactionAmount, sinReactionIsOwn,
                        conversationId, sinReactionBalance, sinReactionTotal, error,
                    ),
                    error,
                )
            }
        }
    }
}

// Each author keeps one of these colours, picked by their id.
private val nativeAuthorColors = longArrayOf(0xFFE53935, 0xFF8E24AA, 0xFF1E88E5, 0xFF00897B, 0xFF7CB342, 0xFFF4511E, 0xFF6D4C41)

private fun nativeAuthorColor(userId: Int): Long = nativeAuthorColors[Math.floorMod(userId, nativeAuthorColors.size)]
