/*
 * Loads, shows and posts the comments of one publication as a Compose panel, talking to a single
 * form-POST endpoint. When the publication id changes, NativePublicationComments calls
 * refreshComments, which sends a "listar" request through nativeCommentsRequest, turns each JSON
 * entry into a comment with parseNativePublicationComment, and hands the list back through a
 * callback that replaces the `comments` state. On each new list the panel rebuilds the thread: it
 * picks a parent for each comment, maps it to its top-level root with rootIdFor, and nests every
 * reply one level deep under that root. Reactions, deletes and new comments reuse the same request
 * helper. The `busyCommentId`, `sending` and `replyingTo` state values link the rows to the input
 * bar.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.ui.theme.resolveSisterTokens
import coil.compose.AsyncImage
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

// A comment may start with "@user" and a hidden "[reply:id]" marker naming its parent.
private fun parseNativePublicationComment(json: JSONObject): NativePublicationComment {
    // The raw text is kept whole as `comment`. Parsing only works out `visibleText` and the reply
    // fields from it.
    val rawComment = json.optString("comentario")
    // Matches optional leading whitespace, then "@" and a handle of letters, digits, dot,
    // underscore or hyphen, followed by whitespace or the end of the text. "@ana_1 hola" gives
    // "ana_1". "@ana,hola" does not match, because a comma is neither whitespace nor the end.
    val replyMatch = Regex("^\\s*@([a-zA-Z0-9._-]+)(?:\\s+|$)").find(rawComment)
    // `range.last + 1` also skips the whitespace the match consumed, so "@ana hola" leaves "hola".
    val bodyAfterReply = if (replyMatch == null) rawComment else rawComment.substring(replyMatch.range.last + 1)
    val parentMarker = Regex("^\\u200B?\\[reply:(\\d+)\\]\\u200B?\\s*").find(bodyAfterReply)
    // 0 means "no known parent". A digit run too long for an Int makes toIntOrNull return null, so
    // it also falls back to 0.
    val serverParentId = parentMarker?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
    // The marker match is anchored at the start, so removing its range strips only that prefix and
    // any whitespace after it.
    val visibleText = if (parentMarker == null) bodyAfterReply else bodyAfterReply.removeRange(parentMarker.range)
    val photo = json.optString("foto_perfil").trim()
    // A blank photo stays "" so the row draws an initial instead. A relative path is resolved
    // against the base URL, and an absolute URL replaces the base. If URL parsing throws, the
    // trimmed raw string is used as is.
    val absolutePhoto = when {
        photo.isBlank() -> ""
        else -> runCatching { URL(URL(ApiClient.API_ORIGIN), photo).toString() }.getOrDefault(photo)
    }
    // Missing numeric or boolean fields read as 0 or false through optInt/optBoolean. A blank name
    // becomes "Usuario", so the name is never blank. One leading "@" is removed from the username.
    // myReaction is null unless the server sends exactly "like" or "love".
    return NativePublicationComment(
        id = json.optInt("id"),
        userId = json.optInt("usuario_id"),
        name = json.optString("nombre").ifBlank { "Usuario" },
        username = json.optString("usuario").removePrefix("@"),
        photo = absolutePhoto,
        text = rawComment,
        date = json.optString("fecha"),
        likes = json.optInt("likes"),
        loves = json.optInt("loves"),
        myReaction = json.optString("mi_reaccion").takeIf { it == "like" || it == "love" },
        canDelete = json.optBoolean("puede_eliminar"),
        parentId = serverParentId,
        replyToUsername = replyMatch?.groupValues?.getOrNull(1).orEmpty(),
        visibleText = visibleText,
    )
}

/**
 * Runs the blocking OkHttp call on the IO dispatcher and returns the parsed body only when the
 * HTTP status is a success and the JSON "ok" flag is true. Every other outcome throws
 * IllegalStateException with the server's "mensaje" or a fallback text. Callers rely on this throw
 * to skip their follow-up steps.
 */
internal suspend fun nativeCommentsRequest(
    publicationId: Int,
    action: String,
    values: Map<String, String> = emptyMap(),
): JSONObject = withContext(Dispatchers.IO) {
    // Every request carries the action and the publication id. Extra values are appended after
    // them.
    val form = FormBody.Builder()
        .add("accion", action)
        .add("publicacion_id", publicationId.toString())
    // FormBody.Builder.add appends rather than replaces, so a key repeated in `values` is sent
    // twice.
    values.forEach { (key, value) -> form.add(key, value) }
    // trimEnd keeps the joined URL from containing a double slash.
    val endpoint = ApiClient.API_ORIGIN.trimEnd('/') + "/comentarios.php"
    val request = Request.Builder()
        .url(endpoint)
        .header("Accept", "application/json")
        .post(form.build())
        .build()
    // `use` closes the response whether the block returns or throws.
    ApiClient.authenticatedHttpClient.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // Error bodies may not be JSON. Parsing failure yields "", which leads to the
            // status-code fallback, for example "Error del servidor (500).".
            val msg = runCatching { JSONObject(body).optString("mensaje") }.getOrDefault("")
            throw IllegalStateException(msg.ifBlank { "Error del servidor (${response.code})." })
        }
        // On a successful status with a body that is not JSON, the JSONObject constructor throws
        // JSONException instead.
        JSONObject(body).also { json ->
            if (!json.optBoolean("ok")) {
                // A missing "ok" field reads as false, so the call is treated as failed.
                throw IllegalStateException(json.optString("mensaje").ifBlank { "No se pudo completar la operación." })
            }
        }
    }
}

// Follows parent links up to the top-level comment, caching the root of every id on the way; stops on cycles.
private fun rootIdFor(rootById: HashMap<Int, Int>, parentById: HashMap<Int, Int>, id: Int): Int {
    // Fast path: an id resolved earlier returns its cached root at once.
    rootById[id]?.let { return it }
    // `path` collects the ids visited whose root is not yet known, so they can all be cached at
    // the end.
    val path = ArrayList<Int>(4)
    val seen = HashSet<Int>()
    var currentId = id
    while (true) {
        // Reaching an id with a cached root ends the walk at that root. This keeps later lookups
        // short.
        val cachedRoot = rootById[currentId]
        if (cachedRoot != null) {
            currentId = cachedRoot
            break
        }
        // An id with no parent entry is a root, so `currentId` is the answer.
        val parent = parentById[currentId] ?: break
        // Revisiting an id means the parent links form a cycle. The walk stops, and the id where
        // the loop closed becomes the root. For 5→6 and 6→5, starting at 5, both 5 and 6 get root
        // 5.
        if (!seen.add(currentId)) break
        path.add(currentId)
        currentId = parent
    }
    // For 3→2, 2→1 and 1 with no parent, `path` is [3, 2] and both are cached with root 1.
    path.forEach { rootById[it] = currentId }
    // This also covers the case where the walk stopped at once and `path` stayed empty.
    rootById[id] = currentId
    return currentId
}

/**
 * State created with remember(publicationId) is reset when the publication changes. `sending`,
 * `busyCommentId` and `error` are kept across that change.
 */
@Composable
fun NativePublicationComments(
    publicationId: Int,
    darkMode: Boolean,
    modifier: Modifier = Modifier,
) {
    // `context` is only passed on to the row and send actions, for their toasts.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tokens = resolveSisterTokens(darkMode, false)
    val panel = tokens.screenBackground
    val text = tokens.textPrimary
    val muted = tokens.textMuted
    val field = tokens.surfaceCard
    // The accent colour is fixed and does not follow darkMode, unlike the theme tokens above.
    val accent = Red
    // The holders themselves go to the row and send actions, which write them.
    val commentsState = remember(publicationId) { mutableStateOf(emptyList<NativePublicationComment>()) }
    var comments by commentsState
    val draftState = remember(publicationId) { mutableStateOf("") }
    var draft by draftState
    val replyingToState = remember(publicationId) { mutableStateOf<NativePublicationComment?>(null) }
    var replyingTo by replyingToState
    var loading by remember(publicationId) { mutableStateOf(true) }
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    val busyCommentIdState = remember { mutableIntStateOf(0) }
    val busyCommentId by busyCommentIdState
    var error by remember { mutableStateOf("") }

    // The effect restarts, and any earlier run is cancelled, whenever publicationId changes; that
    // cancellation goes on rather than showing as a load error. Because runCatching catches a
    // failed load, `loading` is cleared afterwards.
    LaunchedEffect(publicationId) {
        loading = true
        error = ""
        runCatching { refreshComments(publicationId) { comments = it } }
            .onFailure { if (it is CancellationException) throw it; error = it.message ?: "No se pudieron cargar los comentarios." }
        loading = false
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(panel)
            .padding(horizontal = 14.dp),
    ) {
        // The spinner shows only while the first load has nothing to display. This effect is the
        // only place that sets `loading`, so later refreshes keep the list on screen.
        if (loading && comments.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = accent, strokeWidth = 2.dp)
            }
        } else if (comments.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "Todavía no hay comentarios",
                        color = text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // A load error is shown only here, in the empty state. When comments are
                    // already listed, the message is not displayed.
                    Text(
                        text = error.ifBlank { "Sé la primera persona en comentar." },
                        color = muted,
                        fontSize = 11.sp,
                    )
                }
            }
        } else {
            // Each comment's parent is its known parent id or, failing that, the latest earlier comment of the mentioned user.
            val (topLevelComments, repliesByRoot) = remember(comments) {
                // This lookup is used to ignore server parent ids that point to comments not in
                // the list.
                val commentById = comments.associateBy { it.id }
                val parentById = HashMap<Int, Int>(comments.size)
                val latestByUser = HashMap<String, Int>(comments.size)
                // Sorts on the raw `date` string, so order follows the text order of "fecha".
                // Walking in that order means an "@user" mention can only resolve to a comment by
                // that user that came earlier. For example, with ana's comments 1 and 4 before a
                // "@ana" comment 5, comment 5 gets parent 4.
                comments.sortedBy { it.date }.forEach { comment ->
                    val parent = comment.parentId.takeIf { it > 0 && commentById.containsKey(it) }
                        ?: comment.replyToUsername.lowercase(Locale.ROOT).takeIf { it.isNotBlank() }?.let(latestByUser::get)
                    if (parent != null) parentById[comment.id] = parent
                    // The author is recorded only after their own comment's parent has been
                    // resolved, so "@self" never points a comment at itself. Lower-casing with
                    // Locale.ROOT makes the match ignore case whatever the device locale is.
                    comment.username.lowercase(Locale.ROOT).takeIf { it.isNotBlank() }?.let { latestByUser[it] = comment.id }
                }
                val rootById = HashMap<Int, Int>(comments.size)
                // Comments with no parent are the top-level items, shown newest first.
                val roots = comments.filter { it.id !in parentById }.sortedByDescending { it.date }
                // Replies are grouped by their top-level root, so a reply to a reply still appears
                // under the original top-level comment.
                roots to comments.filter { it.id in parentById }
                    .groupBy { rootIdFor(rootById, parentById, it.id) }
            }
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(11.dp),
            ) {
                // Comment ids act as LazyColumn keys, so they must be unique within the list.
                items(items = topLevelComments, key = { it.id }) { comment ->
                    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        // Reactions and deletes mark the row busy while they run and reload the list
                        // from the server afterwards, so a deleted comment's replies go with it.
                        NativeCommentRow(
                            comment = comment,
                            darkMode = darkMode,
                            onReply = CommentReplyTargetSetter(comment, replyingToState),
                            busy = busyCommentId == comment.id,
                            onReact = CommentReactionHandler(scope, comment, busyCommentIdState, publicationId, commentsState, context),
                            onDelete = CommentDeleteAction(scope, comment, busyCommentIdState, publicationId, commentsState, context),
                        )
                        // Replies are drawn directly inside their root's lazy item, oldest first,
                        // rather than as separate lazy items.
                        repliesByRoot[comment.id].orEmpty().sortedBy { it.date }.forEach { reply ->
                            NativeCommentRow(
                                comment = reply,
                                darkMode = darkMode,
                                isReply = true,
                                onReply = ReplyTargetSetter(reply, replyingToState),
                                busy = busyCommentId == reply.id,
                                onReact = ReplyReactionHandler(scope, reply, busyCommentIdState, publicationId, commentsState, context),
                                onDelete = ReplyDeleteAction(scope, reply, busyCommentIdState, publicationId, commentsState, context),
                            )
                        }
                    }
                }
            }
        }

        // A local copy allows a smart cast, since `replyingTo` is a delegated state property.
        val replyTarget = replyingTo
        if (replyTarget != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 3.dp, bottom = 5.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(field)
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Respondiendo a @${replyTarget.username}",
                    modifier = Modifier.weight(1f),
                    color = accent,
                    fontSize = 11.sp,
                )
                // Cancelling only clears the reply target. The draft text is kept.
                Text(
                    text = "Cancelar",
                    modifier = Modifier
                        .clickable { replyingTo = null }
                        .padding(4.dp),
                    color = muted,
                    fontSize = 11.sp,
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .height(64.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(field)
                .padding(start = 14.dp, top = 5.dp, end = 5.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicTextField(
                value = draft,
                onValueChange = { if (it.length <= 1000) draft = it },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 30.dp, max = 88.dp)
                    .padding(vertical = 7.dp),
                textStyle = TextStyle(
                    color = text,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                ),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder is shown only while the draft is blank, and its wording
                        // depends on whether a reply target is set.
                        if (draft.isBlank()) {
                            Text(
                                text = if (replyingTo != null) "Escribe tu respuesta..." else "Escribe un comentario...",
                                color = muted,
                                fontSize = 13.sp,
                            )
                        }
                        innerTextField()
                    }
                },
            )
            // The text is trimmed before sending. `sending` is set before the coroutine starts, so
            // the button turns disabled at once.
            IconButton(
                onClick = {
                    val value = draft.trim()
                    if (value.isBlank()) return@IconButton
                    sending = true
                    // The action clears `sending` whether the server accepts the comment or not.
                    scope.launchSafely {
                        SendCommentAction(value, publicationId, replyingToState, draftState, commentsState, context, sendingState).send()
                    }
                },
                modifier = Modifier.size(38.dp),
                enabled = draft.isNotBlank() && !sending,
            ) {
                // The spinner takes the place of the send icon while a send is running.
                if (sending) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = accent, strokeWidth = 2.dp)
                } else {
                    Icon(
                        imageVector = Icons.Filled.Send,
                        contentDescription = "Enviar comentario",
                        modifier = Modifier.size(19.dp),
                        tint = if (draft.isNotBlank()) accent else muted,
                    )
                }
            }
        }
    }
}

/**
 * Draws one comment: avatar, name and handle, an optional reply line, the text, a date and actions
 * row, and a reaction column. Colours are worked out from darkMode here instead of from the theme
 * tokens. Reply rows use a smaller avatar. `busy` disables delete and both reactions, but not
 * "Responder".
 */
@Composable
private fun NativeCommentRow(
    comment: NativePublicationComment,
    darkMode: Boolean,
    isReply: Boolean = false,
    onReply: () -> Unit,
    onReact: (String) -> Unit,
    onDelete: () -> Unit,
    busy: Boolean,
) {
    val text = Color(if (darkMode) 0xFFF4F4F6 else 0xFF202127)
    val muted = Color(if (darkMode) 0xFF9DA2AE else 0xFF777982)
    val accent = Red
    val avatarSize = if (isReply) 29.dp else 34.dp
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top,
    ) {
            // The query string is removed before the extension check. For "a/b.sin?v=2" the check
            // sees "a/b.sin" and uses SinfNativeMedia.
            if (comment.photo.substringBefore('?').endsWith(".sin", ignoreCase = true)) {
                SinfNativeMedia(
                    comment.photo,
                    "avatar",
                    Modifier.size(avatarSize).clip(CircleShape),
                    true,
                    true,
                )
            } else if (comment.photo.isNotBlank()) {
                // Other non-blank photos load through Coil with rememberAuthenticatedImageLoader.
                // The grey circle stays visible behind the image until it draws.
                AsyncImage(
                    model = comment.photo,
                    contentDescription = "Foto de ${comment.name}",
                    imageLoader = rememberAuthenticatedImageLoader(),
                    modifier = Modifier
                        .size(avatarSize)
                        .clip(CircleShape)
                        .background(Color.Gray.copy(alpha = 0.2f)),
                )
            } else {
                // Without a photo, the avatar shows the upper-cased first character of the name.
                // Because the parser never leaves the name blank, the default name gives "U".
                Box(
                    modifier = Modifier
                        .size(avatarSize)
                        .clip(CircleShape)
                        .background(Color(if (darkMode) 0xFF343744 else 0xFFE1E3E8)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = comment.name.take(1).uppercase(),
                        color = text,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = comment.name,
                        color = text,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (comment.username.isNotBlank()) {
                        Text(
                            text = "  @${comment.username}",
                            color = muted,
                            fontSize = 10.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Shown whenever the text began with an "@user" mention, whichever way the parent
                // was actually resolved.
                if (comment.replyToUsername.isNotBlank()) {
                    Text(
                        text = "En respuesta a @${comment.replyToUsername}",
                        color = accent.copy(alpha = 0.85f),
                        fontSize = 10.sp,
                    )
                }
                // The visible text has the leading mention and the reply marker removed.
                Text(
                    text = comment.visibleText,
                    color = text,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The date is shown exactly as the server sent it.
                    Text(
                        text = comment.date,
                        color = muted,
                        fontSize = 9.sp,
                        maxLines = 1,
                    )
                    Text(
                        text = "Responder",
                        color = muted,
                        fontSize = 10.sp,
                        modifier = Modifier.clickable(onClick = onReply),
                    )
                    // Delete is offered only when the server marked the comment as deletable.
                    if (comment.canDelete) {
                        Text(
                            text = "Eliminar",
                            color = muted,
                            fontSize = 10.sp,
                            modifier = Modifier.clickable(enabled = !busy, onClick = onDelete),
                        )
                    }
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // myReaction holds a single value, so at most one of the two reactions is
                // highlighted.
                val liked = comment.myReaction == "like"
                Icon(
                    imageVector = if (liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                    contentDescription = "Me gusta",
                    modifier = Modifier.size(17.dp).clickable(enabled = !busy) { onReact("like") },
                    tint = if (liked) Color(0xFFE84A70) else muted,
                )
                // Counts are hidden when they are zero.
                if (comment.likes > 0) Text(comment.likes.toString(), color = muted, fontSize = 9.sp)
                val loved = comment.myReaction == "love"
                Text(
                    text = "♥",
                    modifier = Modifier.clickable(enabled = !busy) { onReact("love") },
                    color = if (loved) Color(0xFFE84A70) else muted,
                    fontSize = 16.sp,
                )
                if (comment.loves > 0) Text(comment.loves.toString(), color = muted, fontSize = 9.sp)
            }
    }
}

/**
 * Fetches the full list and delivers it through `onLoaded`. Entries that are not JSON objects are
 * skipped. A missing "datos" or "comentarios" delivers an empty list, which the panel shows as no
 * comments. The callback runs after withContext has switched back to the caller's context.
 */
internal suspend fun refreshComments(
    publicationId: Int,
    onLoaded: (List<NativePublicationComment>) -> Unit,
) {
    val json = nativeCommentsRequest(publicationId, "listar")
    val array = json.optJSONObject("datos")?.optJSONArray("comentarios")
    val list = ArrayList<NativePublicationComment>()
    if (array != null) {
        for (index in 0 until array.length()) {
            array.optJSONObject(index)?.let { list.add(parseNativePublicationComment(it)) }
        }
    }
    // The callback replaces the whole list and never merges it with the old one.
    onLoaded(list)
}
