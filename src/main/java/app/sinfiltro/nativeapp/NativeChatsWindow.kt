/*
 * The private chats list: the shared top bar, shortcuts to chats, saved messages, groups and
 * boomerangs, a search box, then each conversation of api/v1/chats.php (avatar, name, last message,
 * unread count), the chats pinned on this device first. The window starts from the list kept in
 * its cache preferences and asks the server again through loadNativeChats each time it comes
 * back on top, when refreshPulse changes and as the search text changes. A tap opens the
 * conversation; a long press opens ChatOptionsContent (pin, mark read, delete) in a dialog.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AssistChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.sinfiltro.nativeapp.data.NativeChatItemDto
import app.sinfiltro.nativeapp.data.UserDto
import app.sinfiltro.nativeapp.ui.theme.LocalSinFiltroTokens
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Holds the list, the pinned ids, the search text and the dialog state as remembered holders. The
 * list and the pins are keyed on chatCachePrefs, so they are rebuilt from another preferences file
 * when the signed-in account changes. ChatOptionsContent receives these same holders, so anything
 * it writes to them shows up in the rows drawn here.
 */
@Composable
internal fun NativeChatsWindow(
    currentUser: UserDto?,
    refreshPulse: Long,
    isDarkMode: Boolean,
    onToggleDarkMode: () -> Unit,
    onOpenHomeSearch: () -> Unit,
    onOpenPublicarSearch: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenProfile: () -> Unit,
    onBack: () -> Unit,
    onChatNavigate: () -> Unit,
    onGroupsNavigate: () -> Unit,
    onBoomerangsNavigate: () -> Unit,
    onOpenConversation: (Int) -> Unit,
    onOpenSavedMessages: () -> Unit,
    onOpenPanel: () -> Unit,
) {
    val tokens = LocalSinFiltroTokens.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One preferences file per account holds both its cached list and its pinned chats.
    val chatCachePrefs = remember(currentUser?.id) { context.getSharedPreferences("sf_native_chats_${currentUser?.id ?: 0}", Context.MODE_PRIVATE) }
    // The first frame draws whatever cachedNativeChats reads from this account's preferences,
    // before any request has answered.
    val chats = remember(chatCachePrefs) { mutableStateOf(cachedNativeChats(chatCachePrefs)) }
    // Pins are a string set of chat ids, so rows are matched with chat.id.toString(). A missing
    // set becomes empty through orEmpty, and toSet keeps a separate copy in state instead of the
    // set the preferences returned.
    val pinnedChatIds = remember(chatCachePrefs) { mutableStateOf(chatCachePrefs.getStringSet("pinned_chats", null).orEmpty().toSet()) }
    val query = remember { mutableStateOf("") }
    val chatLoadGeneration = remember { mutableIntStateOf(0) }
    // loading and error are written by loadNativeChats; actionBusy and actionError below belong
    // only to the options dialog.
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val selectedChatAction = remember { mutableStateOf<NativeChatItemDto?>(null) }
    val actionBusy = remember { mutableStateOf(false) }
    val actionError = remember { mutableStateOf("") }

    // The block runs on every resume and again whenever a key changes: a new refreshPulse, any
    // edit of the search text, or another account's preferences. Typing "ana" therefore starts
    // three loads, one per letter. onPauseOrDispose is required by this effect and does nothing
    // here, so pausing undoes nothing.
    LifecycleResumeEffect(refreshPulse, query.value, chatCachePrefs) {
        loadNativeChats(scope, query, chatLoadGeneration, chatCachePrefs, chats, loading, error)
        onPauseOrDispose { }
    }

    Column(Modifier.fillMaxSize().background(tokens.screenBackground)) {
        // Only the top bar depends on a signed-in user; the chips, the search box and the list are
        // drawn either way.
        if (currentUser != null) {
            FeedRootTopBar(
                currentUser, isDarkMode, tokens.isGhost, tokens.textPrimary, onToggleDarkMode,
                onSearch = onOpenHomeSearch,
                onPublish = onOpenPublicarSearch,
                onNotifications = onOpenNotifications,
                onAdmin = onOpenPanel,
                onProfile = onOpenProfile,
            )
        }
        // horizontalScroll keeps the back button and the four chips on one line on narrow screens
        // instead of clipping them.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(end = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = tokens.textPrimary) }
            AssistChip(onClick = onChatNavigate, label = { Text("Chats") })
            AssistChip(onClick = onOpenSavedMessages, label = { Text("Guardados") })
            AssistChip(onClick = onGroupsNavigate, label = { Text("Grupos") })
            AssistChip(onClick = onBoomerangsNavigate, label = { Text("Bumeranes") })
        }
        // The rows are not filtered here; each change to query only acts as a key of the resume
        // effect above, which asks the server again.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            label = { Text("Buscar chats") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
        )
        // isNotBlank hides the message when error is empty or holds only whitespace.
        if (error.value.isNotBlank()) {
            Text(error.value, color = Red, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        }
        // sortedByDescending is stable, so pinned chats come first and each part keeps the
        // server's order (newest message first).
        val shown = chats.value.sortedByDescending { it.id.toString() in pinnedChatIds.value }
        when {
            // The placeholder replaces only an empty list, so during a refresh over cached rows
            // those rows stay visible instead.
            shown.isEmpty() && loading.value -> NativeLoadingPlaceholderContent()
            // The empty message depends on the search text: a blank query means there are no
            // conversations at all, otherwise the search matched nothing.
            shown.isEmpty() -> Text(
                if (query.value.isBlank()) "Aún no tienes conversaciones." else "Ningún chat coincide con la búsqueda.",
                color = tokens.textMuted,
                fontSize = 14.sp,
                modifier = Modifier.padding(16.dp)
            )
            else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                // LazyColumn requires unique keys, so each chat id may appear only once in the
                // list. The key keeps a row's state with its conversation when pinning moves it.
                items(shown, key = { it.id }) { chat ->
                    NativeChatRow(chat, chat.id.toString() in pinnedChatIds.value, onClick = { onOpenConversation(chat.id) }) {
                        // Clearing actionError first stops the failure from an earlier dialog
                        // showing in the one now opening.
                        actionError.value = ""
                        selectedChatAction.value = chat
                    }
                }
            }
        }
    }

    val selected = selectedChatAction.value
    if (selected != null) {
        // While actionBusy is true, a back press or an outside tap is ignored, so the dialog
        // cannot close mid-action. Otherwise dismissing clears the selection, and that removes the
        // dialog.
        Dialog(onDismissRequest = { if (!actionBusy.value) selectedChatAction.value = null }) {
            Surface(shape = RoundedCornerShape(20.dp), color = tokens.surfaceElevated) {
                // The arguments from query to error match the holders and order given to
                // loadNativeChats in the resume effect, with chatCachePrefs appearing both there
                // and among the pin arguments.
                ChatOptionsContent(
                    tokens.textPrimary, isDarkMode, selected, chatCachePrefs, pinnedChatIds, context, scope, actionBusy, actionError,
                    selectedChatAction, query, chatLoadGeneration, chatCachePrefs, chats, loading, error
                )
            }
        }
    }
}

/**
 * combinedClickable is experimental foundation API, hence the opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun NativeChatRow(chat: NativeChatItemDto, pinned: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    val tokens = LocalSinFiltroTokens.current
    // A blank nombre falls back to usuario before cleanNativeDisplayName runs, and the result is
    // used both for the initial and for the title.
    val name = cleanNativeDisplayName(chat.nombre.ifBlank { chat.usuario })
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The initial shows until the avatar loads, and stays when there is none or it fails.
        Box(Modifier.size(44.dp).clip(CircleShape).background(NativeChatRed), contentAlignment = Alignment.Center) {
            // take(1) on an empty name gives an empty string, so the circle is then plain red with
            // no letter.
            Text(name.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
            // Only a null avatar_url falls back to foto_perfil, so a blank avatar_url is still
            // passed to absoluteUrl. A null result from absoluteUrl draws no image.
            val avatar = absoluteUrl(chat.avatar_url ?: chat.foto_perfil.orEmpty())
            if (avatar != null) {
                // The memory and disk cache entries use NativeAvatarCache.key(chat.id) instead of
                // the URL, so the cached picture is found by chat even when the URL text differs.
                val key = NativeAvatarCache.key(chat.id)
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current).data(avatar).memoryCacheKey(key).diskCacheKey(key).build(),
                    contentDescription = null,
                    imageLoader = rememberAuthenticatedImageLoader(),
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The pin icon sits before the name so pinned rows can be told apart.
                if (pinned) Icon(Icons.Filled.PushPin, "Fijado", tint = NativeChatRed, modifier = Modifier.size(14.dp).padding(end = 2.dp))
                Text(name, color = tokens.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(chat.preview, color = tokens.textMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Counts of zero or below show no badge; an unread count of 3 shows a red pill reading
        // "3".
        if (chat.unread > 0) {
            Box(Modifier.padding(start = 8.dp).clip(CircleShape).background(NativeChatRed).padding(horizontal = 7.dp, vertical = 2.dp)) {
                Text("${chat.unread}", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
    // The divider is emitted inside each item, so the last row also has one below it.
    HorizontalDivider(color = tokens.hairlineBorder)
}
