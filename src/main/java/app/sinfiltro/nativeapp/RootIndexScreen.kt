/*
 * The home feed: the shared top bar, shortcuts to chats, groups and boomerangs, and the posts of
 * api/v1/feed.php, newest first, with a spinner on the first load and the load's error. Pulling
 * the list down refreshes it (onRefresh), nearing its end pages on (onLoadMore), and a refresh
 * pulse reloads it quietly (onReload). Each post shows its author (a tap opens the profile), its
 * group (a tap opens the group), its text and its media: images, a carousel's first image, an
 * audio player, a protected (SINF) publication, or a video; the video first on screen plays, muted
 * unless the user turned the sound on, and signals a view when it starts. Every few posts an ad
 * slot shows. A post's share button sends its link; its options (own posts, and moderators on
 * others') edit, delete or moderate it through index.php. A tap on a post opens it full screen in
 * the viewer (RootIndexViewerContent in a dialog), where a vertical swipe moves to the neighbouring
 * post; each post reports how long it was watched when it leaves the viewer. The top bar's bell
 * opens the notifications panel (RootIndexNotificationsContent). A post opened from
 * another page (openPost) is shown by the shell with the second form of this screen, the viewer
 * alone, drawn over every page; the feed's own viewer stays closed meanwhile. In the viewer the
 * like button toggles the like (LikePost), the comment prompt opens the post's comments and the
 * coin button the coin panel, and the author's name their stories; another's post in the feed
 * takes a guiño or a report, and guiños sent to the user are polled and shown one at a time to
 * accept (which opens the chat) or reject.
 */
package app.sinfiltro.nativeapp

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Rocket
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.GuinoDto
import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.UserDto
import app.sinfiltro.nativeapp.ui.theme.LocalSinFiltroTokens
import kotlinx.coroutines.delay
import okhttp3.ResponseBody
import org.json.JSONObject

/** Viewer flags shared by the feed's taps and the viewer itself. */
private class ViewerFlags {
    val expanded = mutableStateOf(false)
    val commentSheetOpen = mutableStateOf(false)
    val controlsVisible = mutableStateOf(true)
    val coinAmount = mutableIntStateOf(1)
    val coinPost = mutableStateOf<PostDto?>(null)
    /** The balance the last transfer left, or null before one: then the user's own holds. */
    val coinBalance = mutableStateOf<Int?>(null)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RootIndexScreen(
    user: UserDto,
    posts: List<PostDto>,
    loading: Boolean,
    refreshing: Boolean,
    error: String?,
    isDarkMode: Boolean,
    card: Color,
    foreground: Color,
    onToggleDarkMode: () -> Unit,
    onRefresh: () -> Unit,
    onReload: () -> Unit,
    onRecommendationSignal: (PostDto) -> Unit,
    onNavigate: (String) -> Unit,
    onOpenProfile: (Int) -> Unit,
    onOpenBoomerangs: () -> Unit,
    openPost: PostDto?,
    viewerRefreshPulse: Long,
    onCloseOpenPost: () -> Unit,
    feedPosts: MutableState<List<PostDto>>,
    onLoadMore: () -> Unit = {},
    onRefreshUser: () -> Unit = {},
) {
    val tokens = LocalSinFiltroTokens.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val viewerPost = remember { mutableStateOf<PostDto?>(null) }
    val flags = remember { ViewerFlags() }
    val optionsPost = remember { mutableStateOf<PostDto?>(null) }
    val guinoMessage = remember { mutableStateOf("") }
    val guinoTarget = remember { mutableStateOf<PostDto?>(null) }
    val reportPost = remember { mutableStateOf<PostDto?>(null) }
    val reportReason = remember { mutableStateOf("sexual") }
    val reportDescription = remember { mutableStateOf("") }
    val sendingReport = remember { mutableStateOf(false) }
    val incomingGuino = remember { mutableStateOf<GuinoDto?>(null) }
    // Guiños sent to the user are polled; the first waiting one shows until it is answered.
    LaunchedEffect(user.id) {
        while (true) {
            if (incomingGuino.value == null) {
                runCatching { ApiClient.api.pollGuinos() }.getOrNull()?.takeIf { it.ok }?.guinos?.firstOrNull()?.let { incomingGuino.value = it }
            }
            delay(15_000)
        }
    }
    val showNativeNotifications = remember { mutableStateOf(false) }
    // A post signals a view once per visit of the feed: when its video or audio first plays.
    val signalled = remember { HashSet<Int>() }
    val signal: (PostDto) -> Unit = { post -> if (signalled.add(post.id)) onRecommendationSignal(post) }
    LaunchedEffect(Unit) {
        FeedVideoAudioSettings.load(context)
        FeedVideoQualitySettings.load(context)
    }
    LaunchedEffect(viewerRefreshPulse) { if (viewerRefreshPulse > 0) onReload() }

    val listState = rememberLazyListState()
    // The first post at least half on screen whose media is a plain video is the one that plays.
    val playingVideoId by remember(posts) {
        derivedStateOf {
            listState.layoutInfo.visibleItemsInfo.filter { it.offset + it.size / 2 >= 0 }.firstNotNullOfOrNull { item ->
                posts.firstOrNull { it.id == item.key && feedMediaKind(it) == "video" }?.id
            }
        }
    }
    val nearEnd by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            info.totalItemsCount > 0 && (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 3
        }
    }
    // A newer post at the top (a refresh, a post just published) is scrolled into view.
    LaunchedEffect(posts.firstOrNull()?.id) { listState.scrollToItem(0) }
    // Pages hold 30 posts, so a feed that is not whole pages already has its last one.
    LaunchedEffect(nearEnd, posts.size) { if (nearEnd && posts.isNotEmpty() && posts.size % 30 == 0) onLoadMore() }

    Box(Modifier.fillMaxSize().background(tokens.screenBackground)) {
        Column(Modifier.fillMaxSize()) {
            FeedRootTopBar(
                user, isDarkMode, tokens.isGhost, foreground, onToggleDarkMode,
                onSearch = { onNavigate("buscar.php") },
                onPublish = { onNavigate("publicar.php") },
                onNotifications = {
                    // The panel opens at once with the rows the user holds and shows me.php's
                    // fresh list when it arrives.
                    onRefreshUser()
                    showNativeNotifications.value = true
                },
                onAdmin = { onNavigate("panel.php") },
                onProfile = { onNavigate("native-profile") },
            )
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AssistChip(onClick = { onNavigate("chat/index.php") }, label = { Text("Chats") })
                AssistChip(onClick = { onNavigate("chatgrupales/index.php") }, label = { Text("Grupos") })
                AssistChip(onClick = onOpenBoomerangs, label = { Text("Bumeranes") })
                AssistChip(onClick = onRefresh, label = { Text(if (refreshing) "Actualizando…" else "Actualizar") })
            }
            // The pull indicator spins only for a refresh the user pulled for.
            var pulled by remember { mutableStateOf(false) }
            LaunchedEffect(refreshing) { if (!refreshing) pulled = false }
            PullToRefreshBox(isRefreshing = pulled && refreshing, onRefresh = { pulled = true; onRefresh() }, modifier = Modifier.fillMaxSize()) {
                if (loading && posts.isEmpty()) {
                    NativeLoadingPlaceholderContent()
                } else LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    if (!error.isNullOrBlank()) item(key = "error") { Text(error, color = Red, fontSize = 13.sp) }
                    if (posts.isEmpty() && error.isNullOrBlank()) item(key = "empty") { Text("Aún no hay publicaciones.", color = tokens.textMuted) }
                    itemsIndexed(posts, key = { _, post -> post.id }, contentType = { index, _ -> ItemKindFunction(posts)(index) }) { index, post ->
                        Column {
                            FeedPostCard(
                                post, user, card, foreground, active = post.id == playingVideoId,
                                onOpen = ViewerPostClickHandler(post, onNavigate, flags.expanded, flags.commentSheetOpen, flags.controlsVisible, viewerPost),
                                onOpenGroup = ViewerGroupOpenHandler(onNavigate),
                                onOptions = OptionsSelectHandler(optionsPost),
                                onOpenProfile = onOpenProfile,
                                onSignal = signal,
                                onGuino = GuinoSelectHandler(guinoMessage, guinoTarget),
                                onReport = { reportPost.value = it },
                            )
                            // An ad after the third post and then every eighth, its slot taking
                            // turns through the three kinds.
                            if (index % 8 == 2) NativeAdsterraInlineSlot(position = index / 8 % 3 + 1)
                        }
                    }
                }
            }
        }
        val shown = viewerPost.value?.let { open -> posts.firstOrNull { it.id == open.id } ?: open }
        // The post on screen in the feed's viewer reports how long it was watched when it leaves:
        // closed, or swiped away for its neighbour.
        DisposableEffect(shown?.id) {
            val startedAt = mutableLongStateOf(System.currentTimeMillis())
            onDispose { finishFeedRecommendationView(scope, startedAt, shown) }
        }
        if (shown != null && openPost == null) {
            PostViewer(shown, isDarkMode, posts, viewerPost, flags, initialViewerPost = null, onViewerClosed = {}, user, feedPosts)
        }
        // The bell's panel lists the user's notifications as the signed-in user holds them; a row,
        // "mark all read" and "close" each close it.
        if (showNativeNotifications.value) {
            AlertDialog(
                onDismissRequest = { showNativeNotifications.value = false },
                title = { Text("Notificaciones") },
                text = { RootIndexNotificationsContent(user, scope, onNavigate, onOpenProfile, showNativeNotifications).Content() },
                confirmButton = { MarkAllReadButton(scope, showNativeNotifications) },
                dismissButton = { DismissNotificationsButton(showNativeNotifications) },
            )
        }
        optionsPost.value?.let { post ->
            PostOptionsDialog(post, user, onDismiss = { optionsPost.value = null }, onChanged = onReload)
        }
        guinoTarget.value?.let { target ->
            FeedOverlay(onDismiss = { guinoTarget.value = null }) {
                Text("Guiño para @${target.usuario.ifBlank { target.nombre }}", fontWeight = FontWeight.Bold, fontSize = 17.sp, color = tokens.textPrimary)
                GuinoMessageColumn(target, guinoMessage, guinoTarget, context, scope, isDarkMode, onReload)
            }
        }
        reportPost.value?.let { post ->
            FeedOverlay(onDismiss = { if (!sendingReport.value) reportPost.value = null }) {
                Text("Reportar publicación", fontWeight = FontWeight.Bold, fontSize = 17.sp, color = tokens.textPrimary)
                with(ReportDialogContent(isDarkMode, reportReason, sendingReport, reportDescription, scope, post, context, reportPost)) { invoke() }
            }
        }
        incomingGuino.value?.let { received ->
            FeedOverlay(onDismiss = {}) {
                Text("${received.emisor_nombre} te envió un guiño", fontWeight = FontWeight.Bold, fontSize = 17.sp, color = tokens.textPrimary)
                GuinoCardContent(isDarkMode, received, scope, context, onNavigate, incomingGuino)(this)
            }
        }
    }
}

/**
 * The form the shell draws over every page while a post opened elsewhere (a profile, search) is
 * shown: the viewer alone, for that post. Opening it takes the post into the feed (onPost);
 * closing it runs onClosePost, which reports how long it was watched and clears it.
 */
@Composable
internal fun RootIndexScreen(
    currentUser: UserDto,
    posts: List<PostDto>,
    loading: Boolean,
    error: String,
    darkMode: Boolean,
    card: Color,
    fg: Color,
    onTheme: () -> Unit,
    onMenu: () -> Unit,
    onRefresh: () -> Unit,
    onPost: (PostDto) -> Unit,
    onOpenPage: (String) -> Unit,
    onOpenUser: (Int) -> Unit,
    onReport: (PostDto) -> Unit,
    openPost: PostDto?,
    onClosePost: () -> Unit,
    feedPosts: MutableState<List<PostDto>>,
) {
    val viewerPost = remember { mutableStateOf(openPost) }
    val flags = remember { ViewerFlags() }
    LaunchedEffect(openPost) {
        viewerPost.value = openPost
        openPost?.let(onPost)
    }
    // The feed's copy, once taken in, carries the likes and coins given in the viewer.
    val shown = viewerPost.value?.let { open -> feedPosts.value.firstOrNull { it.id == open.id } ?: open } ?: return
    PostViewer(shown, darkMode, posts, viewerPost, flags, initialViewerPost = openPost, onViewerClosed = onClosePost, currentUser, feedPosts)
}

/**
 * Back closes the viewer as its Cerrar does. The bottom bar's like goes to LikePost, which puts
 * the server's count and liked flag into the feed's posts; its coin button fills coinPost, which
 * opens the coin panel over the viewer.
 */
@Composable
private fun PostViewer(
    selectedPost: PostDto,
    darkMode: Boolean,
    posts: List<PostDto>,
    viewerPost: MutableState<PostDto?>,
    flags: ViewerFlags,
    initialViewerPost: PostDto?,
    onViewerClosed: () -> Unit,
    user: UserDto,
    feedPosts: MutableState<List<PostDto>>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val storyItems = remember { mutableStateOf(emptyList<NativeStoryItem>()) }
    val showStoryViewer = remember { mutableStateOf(false) }
    Dialog(
        onDismissRequest = {
            viewerPost.value = null
            flags.expanded.value = false
            flags.commentSheetOpen.value = false
            if (initialViewerPost != null) onViewerClosed()
        },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        RootIndexViewerContent(
            selectedPost, darkMode, posts, flags.expanded, flags.commentSheetOpen, viewerPost, flags.controlsVisible,
            context, initialViewerPost, onViewerClosed, { post -> scope.launchSafely { LikePost(post, context, feedPosts)() } },
            flags.coinAmount, flags.coinPost,
        )()
        flags.coinPost.value?.let { post -> CoinPanel(post, user, flags, feedPosts) }
        // The author's name opens their stories over the post; they are only watched from here.
        Box(Modifier.fillMaxSize().padding(16.dp)) {
            Surface(
                onClick = { ViewerStoryOpenHandler(scope, context, storyItems, showStoryViewer)(selectedPost.user_id) },
                modifier = Modifier.align(Alignment.TopEnd), shape = RoundedCornerShape(999.dp), color = Color(0x8C000000),
            ) { Text("@" + selectedPost.usuario, Modifier.padding(9.dp), color = Color.White) }
        }
        if (showStoryViewer.value) {
            NativeStoryViewer(storyItems.value.map { it.copy(canDelete = false) }, { showStoryViewer.value = false }, 0, true) {}
        }
    }
}

/** Which piece shows a post's media, in the viewer's order of checks. */
private fun feedMediaKind(post: PostDto): String {
    val url = post.media_url
    return when {
        post.tipo.equals("audio", ignoreCase = true) -> "audio"
        post.group_id > 0 || post.group_external -> if (url != null) "image" else "none"
        parseNativeFeedCarousel(post.descripcion).isNotEmpty() -> "carousel"
        post.media_protected || post.media_kind.equals("sin", ignoreCase = true) ||
            url?.substringBefore('?')?.substringBefore('#')?.endsWith(".sin", ignoreCase = true) == true -> "sin"
        url == null -> "none"
        post.media_kind.equals("video", ignoreCase = true) -> "video"
        else -> "image"
    }
}

@Composable
private fun FeedPostCard(
    post: PostDto,
    user: UserDto,
    card: Color,
    foreground: Color,
    active: Boolean,
    onOpen: (PostDto) -> Unit,
    onOpenGroup: (Int) -> Unit,
    onOptions: (PostDto) -> Unit,
    onOpenProfile: (Int) -> Unit,
    onSignal: (PostDto) -> Unit,
    onGuino: (PostDto) -> Unit,
    onReport: (PostDto) -> Unit,
) {
    val context = LocalContext.current
    val description = remember(post.descripcion) { parseFeedDescription(post.descripcion) }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(card).clickable { onOpen(post) }.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    post.nombre.ifBlank { post.usuario },
                    color = foreground, fontWeight = FontWeight.Bold, fontSize = 15.sp,
                    modifier = Modifier.clickable { onOpenProfile(post.user_id) }
                )
                if (post.group_id > 0) {
                    Text("en ${post.group_name}", color = BrandBlue, fontSize = 12.sp, modifier = Modifier.clickable { onOpenGroup(post.group_id) })
                }
            }
            Text(post.fecha, color = Muted, fontSize = 11.sp)
            if (post.user_id == user.id || user.is_admin || user.is_superadmin) {
                IconButton(onClick = { onOptions(post) }, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Filled.MoreVert, "Opciones de la publicación", tint = Muted)
                }
            }
        }
        if (description.clean.isNotBlank()) Text(description.clean, color = foreground, fontSize = 15.sp)
        FeedPostMedia(post, description.carousel, active, onSignal)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${post.likes} me gusta · ${post.comments} comentarios · ${post.coins} monedas", color = Muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
            if (post.user_id != user.id) {
                IconButton(onClick = { onGuino(post) }, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Filled.Rocket, "Enviar guiño", tint = if (post.guino_sent) BrandBlue else Muted)
                }
                IconButton(onClick = { onReport(post) }, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Filled.Flag, "Reportar", tint = Muted)
                }
            }
            Box {
                IconButton(onClick = ViewerShareAction(post, this, context), modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Filled.Share, "Compartir", tint = Muted)
                }
            }
        }
    }
}

@Composable
private fun FeedPostMedia(post: PostDto, carousel: List<String>, active: Boolean, onSignal: (PostDto) -> Unit) {
    val url = post.media_url.orEmpty()
    val box = Modifier.fillMaxWidth().height(300.dp).clip(RoundedCornerShape(12.dp)).background(Color.Black)
    when (feedMediaKind(post)) {
        "audio" -> NativeFeedAudioPublication(post, Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Ink).padding(6.dp)) { onSignal(post) }
        "image" -> SinFiltroPublicationImage(url, "Imagen de la publicación", box)
        "carousel" -> SinFiltroPublicationImage(carousel.first(), "Imagen de la publicación", box)
        "sin" -> SinfPublicationPlayer(post.id, box, fullscreen = false, mediaUrl = url, origin = "feed")
        "video" -> FeedPublicationVideo(url, active, box) { onSignal(post) }
    }
}

/**
 * The author edits the text or deletes the post; a moderator removes another's post with a
 * message for its author. The server's refusal shows in the dialog; a change reloads the feed.
 */
@Composable
private fun PostOptionsDialog(post: PostDto, user: UserDto, onDismiss: () -> Unit, onChanged: () -> Unit) {
    val tokens = LocalSinFiltroTokens.current
    val scope = rememberCoroutineScope()
    val own = post.user_id == user.id
    var editing by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf(post.descripcion) }
    var reason by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    fun send(request: suspend () -> ResponseBody) {
        busy = true
        scope.launchSafely {
            message = try {
                val answer = JSONObject(request().string())
                if (answer.optBoolean("ok")) "" else answer.optString("error", "No se pudo completar la acción.")
            } catch (e: Exception) {
                e.message ?: "No se pudo conectar con Sin/Filtro."
            }
            busy = false
            if (message.isEmpty()) {
                onDismiss()
                onChanged()
            }
        }
    }
    FeedOverlay(onDismiss) {
        Text("Opciones de la publicación", fontWeight = FontWeight.Bold, fontSize = 17.sp, color = tokens.textPrimary)
        when {
            own && editing -> {
                OutlinedTextField(text, { text = it }, label = { Text("Descripción") }, modifier = Modifier.fillMaxWidth())
                TextButton(enabled = !busy, onClick = { send { ApiClient.api.editFeedPublication(publicationId = post.id, description = text) } }) { Text("Guardar cambios") }
            }
            own -> {
                TextButton(onClick = { editing = true }) { Text("Editar") }
                TextButton(enabled = !busy, onClick = { send { ApiClient.api.deleteFeedPublication(publicationId = post.id) } }) { Text("Eliminar", color = Red) }
            }
            else -> {
                OutlinedTextField(reason, { reason = it }, label = { Text("Mensaje para el autor") }, modifier = Modifier.fillMaxWidth())
                TextButton(enabled = !busy, onClick = { send { ApiClient.api.moderateFeedPublication(publicationId = post.id, message = reason) } }) {
                    Text("Eliminar por moderación", color = Red)
                }
            }
        }
        if (message.isNotBlank()) Text(message, color = Red, fontSize = 13.sp)
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Cancelar") }
    }
}

/** A feed dialog drawn in the screen's own window, over a scrim that closes it. */
@Composable
private fun FeedOverlay(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val tokens = LocalSinFiltroTokens.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = onDismiss))
        Column(
            Modifier.padding(24.dp).fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(tokens.surfaceElevated).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            content = content,
        )
    }
}

/**
 * The coin panel over the viewer: the amount stepper of RootIndexCoinContent, the user's balance
 * and Enviar, which transfers the amount to the post's author through index.php. The server's new
 * balance and the post's new coin total replace the old ones and close the panel; its refusal
 * (such as more coins than the balance holds) shows in the panel.
 */
@Composable
private fun CoinPanel(post: PostDto, user: UserDto, flags: ViewerFlags, feedPosts: MutableState<List<PostDto>>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sending = remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    FeedOverlay(onDismiss = { if (!sending.value) flags.coinPost.value = null }) {
        RootIndexCoinContent(post, user, flags.coinAmount, sending)()
        Text("Tu saldo: ${flags.coinBalance.value ?: user.sic_balance} monedas", color = Muted, fontSize = 12.sp)
        if (message.isNotBlank()) Text(message, color = Red, fontSize = 13.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(enabled = !sending.value, onClick = { flags.coinPost.value = null }) { Text("Cancelar") }
            if (post.user_id != user.id) TextButton(enabled = !sending.value, onClick = {
                sending.value = true
                scope.launchSafely {
                    message = try {
                        val answer = JSONObject(ApiClient.api.transferFeedCoins(publicationId = post.id, amount = flags.coinAmount.intValue).string())
                        if (answer.optBoolean("ok")) {
                            flags.coinBalance.value = answer.optInt("nuevo_saldo")
                            feedPosts.value = feedPosts.value.map { if (it.id == post.id) it.copy(coins = answer.optInt("total_monedas")) else it }
                            flags.coinPost.value = null
                            Toast.makeText(context, "Monedas enviadas.", Toast.LENGTH_SHORT).show()
                            ""
                        } else {
                            answer.optString("error").ifBlank { "No se pudieron enviar las monedas." }
                        }
                    } catch (e: Exception) {
                        e.message ?: "No se pudo conectar con Sin/Filtro."
                    }
                    sending.value = false
                }
            }) { Text("Enviar") }
        }
    }
}
