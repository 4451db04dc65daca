/*
 * Shows a people search screen whose text field drives a debounced lookup through searchUsers. The
 * JSON reply becomes a list of SearchUserResult, each holding media lists per category, and each
 * list is stored in NativeSearchMemory.resultsByQuery under the normalized term. The query, users,
 * loading and error state decide which of five views fills the space below the top bar.
 * SearchMediaStrip lays out one row of media items. buildSearchPost turns a search hit into a
 * PostDto, and mediaUrl turns a stored media path into an absolute address.
 */
package app.sinfiltro.nativeapp

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.UserDto
import app.sinfiltro.nativeapp.ui.theme.resolveSisterTokens

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONObject

@Composable
fun NativeSearchScreen(
    user: UserDto,
    darkMode: Boolean,
    ghostMode: Boolean,
    onBack: () -> Unit,
    onToggleTheme: () -> Unit,
    onSearch: () -> Unit,
    onPublish: () -> Unit,
    onNotifications: () -> Unit,
    onAdmin: () -> Unit,
    onProfile: () -> Unit,
    onOpenProfile: (Int) -> Unit,
    onOpenPost: (PostDto) -> Unit = {}
) {
    val sisterTokens = resolveSisterTokens(darkMode, ghostMode)
    val bg = sisterTokens.screenBackground
    val fg = sisterTokens.textPrimary
    val muted = sisterTokens.textMuted
    val field = sisterTokens.surfaceInput
    // rememberSaveable keeps the typed text across configuration changes. users only uses
    // remember, so after a recreation it is seeded again from the cache with the restored query.
    var query by rememberSaveable { mutableStateOf("") }
    var users by remember {
        // Applies the same normalization as the effect's cacheKey, so "  @Ana " becomes "ana" and
        // finds the list cached under that key.
        val initialQuery = query.trim().removePrefix("@").trim().lowercase()
        mutableStateOf(NativeSearchMemory.resultsByQuery[initialQuery] ?: emptyList<SearchUserResult>())
    }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Catches the system back gesture while the screen is shown and sends it to onBack.
    BackHandler { onBack() }
    // Debounced search; results are cached per lowercased term.
    LaunchedEffect(query) {
        // Drops one leading "@" so "@ana" and "ana" search the same term. A query of only "@" or
        // spaces counts as empty.
        val term = query.trim().removePrefix("@").trim()
        if (term.isEmpty()) {
            users = emptyList(); error = ""; loading = false; return@LaunchedEffect
        }
        val cacheKey = term.lowercase()
        // A cache hit shows stored results at once, with no delay, no spinner and no request.
        NativeSearchMemory.resultsByQuery[cacheKey]?.let {
            users = it
            error = ""
            loading = false
            return@LaunchedEffect
        }
        // Because LaunchedEffect(query) restarts on each keystroke, the previous run is cancelled
        // during this wait. Only a pause of 320 ms sends a request, and the spinner does not flash
        // while typing.
        delay(320)
        loading = true; error = ""
        try {
            // The request runs on the IO dispatcher, and only the JSON parsing happens back on the
            // calling context. A reply that is not a JSON object throws and lands in the catch.
            val json = JSONObject(withContext(Dispatchers.IO) { searchUsers(term) })
            // A reply with "ok" false stores only the error text. users keeps its old value, and
            // nothing is cached for this term.
            if (!json.optBoolean("ok")) error =
                json.optString("error", "No se pudo realizar la búsqueda.") else {
                // A missing "resultados" array leaves the loop unused, and an empty list is
                // cached. The screen then shows the no-results message.
                val arr = json.optJSONArray("resultados")
                users = buildList {
                    if (arr != null) for (i in 0 until arr.length()) {
                        // Entries that are not objects are skipped rather than failing the whole
                        // list.
                        val item = arr.optJSONObject(i) ?: continue
                        val content = item.optJSONObject("contenido")
                        // Reads one media array from "contenido". If "contenido" or the key is
                        // missing, the result is an empty list. The key is stored with every item
                        // as its category.
                        fun media(key: String) = content?.optJSONArray(key)?.let { data ->
                            buildList {
                                for (j in 0 until data.length()) data.optJSONObject(j)?.let { entry ->
                                    add(
                                        SearchMediaResult(
                                            entry.optInt("id"),
                                            entry.optString("archivo"),
                                            entry.optString("descripcion"),
                                            entry.optString("tipo"),
                                            key
                                        )
                                    )
                                }
                            }
                        }.orEmpty()
                        // "nombre" falls back to "Usuario" when absent, and the other string
                        // fields fall back to optString's default. The three media lists come from
                        // the three content keys.
                        add(
                            SearchUserResult(item.optInt("id"), item.optString("nombre", "Usuario"), item.optString("usuario"), item.optString("foto_perfil"), item.optString("biografia"), item.optString("estado"), media("publicaciones"), media("boomerangs"), media("historias"))
                        )
                    }
                }.also { NativeSearchMemory.resultsByQuery[cacheKey] = it }
            }
        } catch (e: CancellationException) {
            // A newer keystroke cancelled this run; its own run now owns the list and the error.
            throw e
        } catch (e: Exception) {
            // Any failure clears the list and shows the exception message, or a connection error
            // when the message is null. loading is reset after both the success and the failure
            // path.
            error = e.message ?: "Error de conexión."; users = emptyList()
        }; loading = false
    }
    Column(modifier = Modifier
        .fillMaxSize()
        .background(bg)) {
        FeedRootTopBar(
            user,
            darkMode,
            ghostMode,
            fg,
            onToggleTheme,
            onSearch,
            onPublish,
            onNotifications,
            onAdmin,
            onProfile
        )
        // A rounded search field, 48dp tall, holding the icon, the text input and an optional
        // clear button.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 10.dp)
                .height(48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(field)
                .padding(horizontal = 15.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Search,
                modifier = Modifier.size(20.dp),
                contentDescription = null,
                tint = muted
            )
            Spacer(Modifier.width(10.dp))
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The placeholder sits in the same Box beneath the text field and disappears once
                // any character is typed.
                if (query.isEmpty()) Text(
                    "Buscar personas, publicaciones y bumeranes...",
                    color = muted,
                    fontSize = 13.sp,
                    maxLines = 1
                ); BasicTextField(
                value = query,
                onValueChange = { query = it.take(80) },
                textStyle = TextStyle(color = fg, fontSize = 14.sp),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            }
            // Clearing sets query to "", which restarts the effect and empties results, error and
            // loading.
            if (query.isNotEmpty()) Icon(
                imageVector = Icons.Default.Close,
                modifier = Modifier
                    .size(19.dp)
                    .clickable { query = "" },
                contentDescription = "Limpiar",
                tint = muted
            )
        }
        when {
            // Order matters. A request in flight hides everything else, and a blank query beats a
            // stale error. An error beats an empty list, and an older non-empty list still loses
            // to a new error message.
            loading -> Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f), Alignment.Center
            ) { CircularProgressIndicator(color = Color(0xFFAB61E4)) }

            query.isBlank() -> Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f), Alignment.Center
            ) { Text("Busca personas por nombre o @usuario", color = muted, fontSize = 14.sp) }

            error.isNotBlank() ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f), Alignment.Center
                ) { Text(error, color = muted) }

            users.isEmpty() -> Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f), Alignment.Center
            ) { Text("No se encontraron resultados", color = muted) }

            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item { searchHeader(muted) }
                // Rows are keyed by user id, so Compose keeps each row's state when the list
                // changes.
                items(users, key = { it.id }) { searchUserItem(it, darkMode, field, onOpenProfile,fg,muted,onOpenPost,sisterTokens) }
            }
        }
    }
}

@Composable
internal fun SearchMediaStrip(
    title: String,
    media: List<SearchMediaResult>,
    foreground: Color,
    muted: Color,
    onOpen: (SearchMediaResult) -> Unit
) {
    // An empty category draws nothing, not even its title.
    if (media.isEmpty()) return
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
    ) {
        Text(
            title,
            color = muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 7.dp)
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The key joins category and id, such as "boomerangs-7", so equal ids from different
            // categories never share a key.
            items(media, key = { "${it.category}-${it.id}" }) { item ->
                searchMediaItem(item, onOpen, foreground, title)
            }
        }
    }
}

internal fun buildSearchPost(
    user: SearchUserResult,
    media: SearchMediaResult,
    section: String
): PostDto {
    // A file ending in ".sin" counts as a sin post even when the "type" field is missing.
    val isDirectSinFile = media.file.substringBefore('?').substringBefore('#').endsWith(".sin", ignoreCase = true)
    // A matching file suffix wins even if "type" names something else, and the type check ignores
    // case. For example, "a/b.SIN?x=1#t" is cut to "a/b.SIN" before the suffix test.
    val isSin = isDirectSinFile || media.type.equals("sin", ignoreCase = true)
    // The rule picks "sin" first, then the given type, then the lowercased section title.
    val normalizedType = when {
        isSin -> "sin"
        media.type.isNotBlank() -> media.type
        else -> section.lowercase()
    }

    return PostDto(
        id = media.id,
        user_id = user.id,
        nombre = user.name,
        usuario = user.username,
        descripcion = media.description,
        tipo = media.type.ifBlank { if (isSin) "sin" else section.lowercase() },
        avatar_url = user.avatar,
        media_url = media.file,
        media_protected = isSin,
        media_kind = normalizedType
    )
}

/**
 * Returns "" for blank input. Absolute http or https paths come back unchanged.
 */
internal fun mediaUrl(path: String): String {
    val clean = path.trim()
    if (clean.isBlank()) return ""
    if (clean.startsWith("http://", true) || clean.startsWith("https://", true)) return clean
    // Leading slashes are stripped and "uploads/" is added unless already there. "/perfiles/a.jpg"
    // becomes "uploads/perfiles/a.jpg" and is then joined to the fixed media host.
    val normalized = clean.trimStart('/')
    val uploadsPath = when {
        normalized.startsWith("uploads/", true) -> normalized
        normalized.startsWith("perfiles/", true) -> "uploads/$normalized"
        else -> "uploads/$normalized"
    }
    return "https://media.example/$uploadsPath"
}
