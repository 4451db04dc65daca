/*
 * Boomerangs: everyone's (profileUserId 0) or one profile's, read from
 * boomerangs/index.php?accion=lista_nativa and played one per page in a vertical pager. The page
 * on screen plays through the feed's video player (FeedPublicationVideo); a protected (.sin)
 * boomerang is first decrypted through decodeBumeran (accion=sin_datos) into a cached file. Beside
 * each video: like (LikeIcon), comments, coins and save (SaveIcon). The comments panel lists
 * LoadBumeranComments' rows (answers under their comment) and posts, answers and likes a comment
 * through nativeBoomerangAction (comentar with respuesta_a, like_comentario); the coins panel sends
 * the chosen amount through transferBoomerangCoins. parseBumeranItems turns the list answer,
 * {"ok":true,"boomerangs":[...]}, into BumeranItem values; a refusal throws the server's error.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.ui.theme.LocalSinFiltroTokens
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Shows the boomerang pager and its two panels, and holds their state. items and loaded are keyed
 * on profileUserId, so opening another profile starts again from an empty, unloaded list. error,
 * the coin selection and amount, and the comments target are remembered without a key, so they
 * live for the whole time the screen is shown. The pager and both panels read and replace the same
 * items list.
 */
@Composable
internal fun NativeBoomerangsScreen(
    isDarkMode: Boolean,
    currentUserAvatarUrl: String,
    currentUserId: Int,
    profileUserId: Int,
    onBack: () -> Unit,
) {
    val items = remember(profileUserId) { mutableStateOf(emptyList<BumeranItem>()) }
    var loaded by remember(profileUserId) { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val coinItem = remember { mutableStateOf<BumeranItem?>(null) }
    val coinAmount = remember { mutableIntStateOf(1) }
    val commentsFor = remember { mutableStateOf<BumeranItem?>(null) }
    val scope = rememberCoroutineScope()
    // Runs once for each profileUserId. loaded turns true only after the answer parses. Any
    // exception, including the server's refusal raised by parseBumeranItems, leaves loaded false
    // and puts its message in error.
    LaunchedEffect(profileUserId) {
        try {
            items.value = parseBumeranItems(loadBoomerangsResponseText(profileUserId))
            loaded = true
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudo conectar con Sin/Filtro."
        }
    }
    NativeScreenScaffold(title = "Bumeranes", onBack = onBack) {
        // Three states are told apart here. An error shows its text. A successful load with no
        // rows shows the empty message. The placeholder shows only while nothing is loaded and no
        // error is set, so a failed load shows the error alone, without a spinner.
        if (error.value.isNotBlank()) Text(error.value, color = Red, fontSize = 14.sp)
        if (loaded && items.value.isEmpty()) {
            Text("Todavía no hay bumeranes.", color = LocalSinFiltroTokens.current.textMuted, fontSize = 14.sp)
        }
        if (!loaded && error.value.isBlank()) NativeLoadingPlaceholderContent()
        Box(Modifier.fillMaxSize()) {
            // The page count is read from items on each call, so the pager starts with zero pages
            // and grows once the list arrives.
            val pager = rememberPagerState { items.value.size }
            // Pages are keyed by boomerang id. When a like or save replaces an item with a copy,
            // its page stays in place instead of being rebuilt.
            VerticalPager(pager, Modifier.fillMaxSize().background(Color.Black), key = { items.value[it].id }) { page ->
                val item = items.value[page]
                Box(Modifier.fillMaxSize()) {
                    // Only the page the pager currently rests on is active, so at most one video
                    // on screen plays.
                    BumeranVideo(item, active = page == pager.currentPage)
                    Column(Modifier.align(Alignment.BottomStart).padding(12.dp).fillMaxWidth(0.75f)) {
                        Text(
                            "${cleanBumeranName(item.name.ifBlank { item.username })} @${cleanBumeranName(item.username)}",
                            color = Color.White, fontWeight = FontWeight.Bold,
                        )
                        if (item.description.isNotBlank()) Text(item.description, color = Color.White, fontSize = 14.sp)
                    }
                    Column(Modifier.align(Alignment.BottomEnd).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The like request runs in the screen's scope. Its result replaces only
                        // the item with the same id, which redraws the heart and the count.
                        BumeranAction("Me gusta", "${item.likes}", { scope.launch { likeBumeranItem(item, items, error) } }) { LikeIcon(item) }
                        BumeranAction("Comentarios", "${item.comments}", { commentsFor.value = item }) {
                            Icon(Icons.Filled.ChatBubbleOutline, null, tint = Color.White)
                        }
                        BumeranAction("Enviar monedas", "${item.coins}", { coinItem.value = item }) {
                            Icon(Icons.Filled.MonetizationOn, null, tint = Color(0xFFFFC107))
                        }
                        BumeranAction(if (item.saved) "Guardado" else "Guardar", "", { scope.launch { saveBumeranItem(item, items, error) } }) {
                            SaveIcon(item)
                        }
                    }
                }
            }
            // The panels are composed after the pager in the same Box, so they are drawn over the
            // video. Closing either panel sets its state back to null.
            commentsFor.value?.let { BumeranCommentsPanel(it, items, error) { commentsFor.value = null } }
            coinItem.value?.let { selected ->
                BumeranPanel("Enviar monedas a @${cleanBumeranName(selected.username)}", { coinItem.value = null }) {
                    Row {
                        // Only these four amounts can be chosen. The chosen amount stays selected
                        // when the panel is reopened, and it starts at 1.
                        listOf(1, 5, 10, 50).forEach { amount ->
                            FilterChip(
                                selected = coinAmount.intValue == amount,
                                onClick = { coinAmount.intValue = amount },
                                label = { Text("$amount") },
                                modifier = Modifier.padding(end = 6.dp),
                            )
                        }
                    }
                    // The old error is cleared before the transfer starts, so a message left from
                    // an earlier failure does not linger while the new request runs.
                    Button(onClick = {
                        error.value = ""
                        scope.launch { transferBoomerangCoins(selected, coinAmount, items, coinItem, error) }
                    }) { Text("Enviar ${coinAmount.intValue} monedas") }
                }
            }
        }
    }
}

/** One button of the column beside the video, labelled for accessibility, with its count under it. */
@Composable
private fun BumeranAction(label: String, count: String, onClick: () -> Unit, icon: @Composable () -> Unit) {
    // An empty count hides the number line. The save button passes an empty count, so it shows
    // only its icon.
    IconButton(onClick = onClick, modifier = Modifier.semantics { contentDescription = label }) { icon() }
    if (count.isNotEmpty()) Text(count, color = Color.White, fontSize = 12.sp)
}

/** A panel over the lower part of the pager, with a title and a close button. */
@Composable
private fun BumeranPanel(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    val tokens = LocalSinFiltroTokens.current
    // The full-size Box lets the column sit at the bottom edge, covering the lower part of the
    // video beneath it.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(tokens.screenBackground).padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = tokens.textPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Cerrar", tint = tokens.textPrimary) }
            }
            content()
        }
    }
}

/** The comments of one boomerang, answers under the comment they answer, and the box to write. */
@Composable
private fun BumeranCommentsPanel(
    item: BumeranItem,
    items: MutableState<List<BumeranItem>>,
    error: MutableState<String>,
    onClose: () -> Unit,
) {
    val tokens = LocalSinFiltroTokens.current
    // The comments, the answer target and the draft are keyed on the boomerang id. Opening another
    // boomerang's comments starts with an empty list and an empty box.
    val comments = remember(item.id) { mutableStateOf(emptyList<BumeranComment>()) }
    var replyTo by remember(item.id) { mutableStateOf<BumeranComment?>(null) }
    var draft by remember(item.id) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // The comments load once when the panel opens for a boomerang. After that, only
    // bumeranCommentAction reloads them.
    LaunchedEffect(item.id) { loadBumeranComments(item, comments) }
    // Builds the list depth-first: each comment is followed by all its answers before the next
    // sibling. With A (id 1, parent 0), B (2, parent 1), C (3, parent 0) and D (4, parent 2), the
    // order is A, B, D, C. A row whose parent id is not 0 and matches no loaded comment is left
    // out.
    fun thread(parentId: Int): List<BumeranComment> =
        comments.value.filter { it.parentId == parentId }.flatMap { listOf(it) + thread(it.id) }
    val ordered = thread(0)
    BumeranPanel("Comentarios", onClose) {
        LazyColumn(Modifier.fillMaxHeight(0.5f)) {
            items(ordered, key = { it.id }) { comment ->
                Column(Modifier.padding(start = if (comment.parentId > 0) 28.dp else 0.dp, top = 6.dp)) {
                    Text("${comment.author} @${comment.handle}", color = tokens.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    Text(comment.text, color = tokens.textPrimary, fontSize = 14.sp)
                    Row {
                        // A like on a comment goes through the same action call, which reloads the
                        // whole list to show the new count.
                        TextButton(onClick = {
                            scope.launch { bumeranCommentAction(item, comments, error, "like_comentario", commentId = comment.id) }
                        }) { Text("♥ ${comment.likes}", color = if (comment.liked) Red else tokens.textMuted) }
                        TextButton(onClick = { replyTo = comment }) { Text("Responder", color = tokens.textMuted) }
                    }
                }
            }
        }
        replyTo?.let { parent ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Respondiendo a @${parent.handle}", color = tokens.textMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { replyTo = null }) { Text("Cancelar") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), placeholder = { Text("Escribe un comentario…") })
            // Publishing is disabled for a blank draft, and the text is sent trimmed.
            TextButton(enabled = draft.isNotBlank(), onClick = {
                val text = draft.trim()
                scope.launch {
                    // An answer sends the chosen comment's id, and a top-level comment sends 0.
                    // Only on success are the draft and the answer target cleared. The boomerang's
                    // comment count in the pager is then raised by one locally instead of
                    // reloading the list.
                    if (bumeranCommentAction(item, comments, error, "comentar", text = text, replyTo = replyTo?.id ?: 0)) {
                        draft = ""
                        replyTo = null
                        items.value = items.value.map { if (it.id == item.id) it.copy(comments = it.comments + 1) else it }
                    }
                }
            }) { Text("Publicar") }
        }
    }
}

/**
 * Plays one boomerang while its page is on screen. A protected one is decrypted first and plays
 * from the cached file; until then (or when that fails) nothing plays.
 */
@Composable
private fun BumeranVideo(item: BumeranItem, active: Boolean) {
    val context = LocalContext.current
    // A plain boomerang starts with its media URL and plays at once. A protected one starts as
    // null and gets the decrypted file's URL when decoding finishes, or stays null if it throws.
    // The state restarts when the id or media changes.
    val url by produceState(if (item.isSin) null else item.media, item.id, item.media) {
        if (item.isSin) value = runCatching { decodedBumeranFile(context, item) }.getOrNull()
    }
    url?.let { FeedPublicationVideo(it, active, Modifier.fillMaxSize()) {} }
}

/** The protected boomerang decrypted into the cache folder; its file:// URL. */
private suspend fun decodedBumeranFile(context: Context, item: BumeranItem): String {
    // The decryption runs with the quality currently set for feed videos.
    val decoded = SinFiltroMediaLoadCoordinator.decodeBumeran(context, item.id, FeedVideoQualitySettings.quality)
    return withContext(Dispatchers.IO) {
        // There is one cache file per boomerang id. The extension is webm when the returned mime
        // contains "webm" in any case, and mp4 otherwise.
        val file = File(context.cacheDir, "bumeran_${item.id}.${if (decoded.mime.contains("webm", true)) "webm" else "mp4"}")
        // An existing file is reused only when its length matches the decoded bytes. For example,
        // a cached 1,000-byte file with 1,000 decoded bytes is kept, while 900 cached bytes would
        // be overwritten.
        if (!file.isFile || file.length() != decoded.bytes.size.toLong()) file.writeBytes(decoded.bytes)
        file.toURI().toString()
    }
}

/** Likes or unlikes a boomerang; the server's answer gives the new flag and count. */
private suspend fun likeBumeranItem(item: BumeranItem, items: MutableState<List<BumeranItem>>, error: MutableState<String>) {
    // error() throws an IllegalStateException carrying the server's message. onFailure catches it
    // along with any network or parse failure and shows that message.
    runCatching {
        val json = JSONObject(ApiClient.api.nativeBoomerangAction(action = "like", boomerangId = item.id).string())
        if (!json.optBoolean("ok")) error(json.optString("error", "No se pudo dar me gusta."))
        // The list is changed only after an ok answer. A missing me_gusta or likes field reads as
        // false or 0 through the opt getters.
        items.value = items.value.map { if (it.id == item.id) it.copy(liked = json.optBoolean("me_gusta"), likes = json.optInt("likes")) else it }
    }.onFailure { error.value = it.message ?: "No se pudo dar me gusta." }
}

/**
 * Sends one comment action (comentar with its text and the answered comment, or like_comentario)
 * and reloads the comments. False, with the server's error shown, when it is refused.
 */
private suspend fun bumeranCommentAction(
    item: BumeranItem,
    comments: MutableState<List<BumeranComment>>,
    error: MutableState<String>,
    action: String,
    text: String = "",
    commentId: Int = 0,
    replyTo: Int = 0,
): Boolean = runCatching {
    // For like_comentario, the text and the answered id keep their defaults, an empty string and
    // 0.
    val json = JSONObject(
        ApiClient.api.nativeBoomerangAction(action = action, boomerangId = item.id, comment = text, commentId = commentId, replyTo = replyTo).string()
    )
    // error is cleared only once the server accepts the action. The result is true only when the
    // request, the check and the reload all finished without throwing.
    if (!json.optBoolean("ok")) error(json.optString("error", "No se pudo enviar el comentario."))
    error.value = ""
    loadBumeranComments(item, comments)
}.onFailure { error.value = it.message ?: "No se pudo enviar el comentario." }.isSuccess

/**
 * A refusal throws with the server's error, or with the default text when none is given. A missing
 * boomerangs array gives an empty list, and entries that are not objects are skipped.
 */
internal fun parseBumeranItems(text: String): List<BumeranItem> {
    val json = JSONObject(text)
    if (!json.optBoolean("ok")) error(json.optString("error", "No se pudieron cargar los bumeranes."))
    val array = json.optJSONArray("boomerangs") ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { item ->
        val media = item.optString("archivo")
        BumeranItem(
            id = item.optInt("id"),
            userId = item.optInt("usuario_id"),
            name = item.optString("nombre"),
            username = item.optString("usuario"),
            avatar = item.optString("foto_perfil"),
            description = item.optString("descripcion"),
            media = media,
            kind = item.optString("tipo"),
            mime = item.optString("mime"),
            isSin = media.substringBefore('?').endsWith(".sin", ignoreCase = true),
            likes = item.optInt("likes"),
            liked = item.optBoolean("me_gusta"),
            comments = item.optInt("comentarios"),
            saved = item.optBoolean("guardado"),
            coins = item.optInt("monedas"),
            verified = item.optBoolean("verificado"),
        )
    }
}
