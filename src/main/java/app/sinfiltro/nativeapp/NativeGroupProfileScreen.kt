/*
 * Shows one group's profile: the group's details, its members and its stories. One coroutine in
 * reload loads everything in order. It first finds the group in the full groups list, then fetches
 * members, then calls loadStories, and it pushes each result into the screen's Compose state
 * through setter lambdas. The screen shows a spinner or an error until a group exists, then a
 * LazyColumn with the cover tile (NativeGroupCoverItem), the header (NativeGroupProfileItem), the
 * stories card (NativeGroupStoriesItem), sticky tabs and a searchable member list, under a
 * floating toolbar. Picking, viewing and deleting stories run through remembered state that opens
 * the matching dialog or viewer; the dialogs' buttons upload (UploadStoryButton) and delete
 * (DeleteStoryButton).
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeGroupItemDto
import app.sinfiltro.nativeapp.data.NativeGroupMemberDto
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URI
import java.net.URL

/**
 * Dark-mode palette; GP_BLUE is used in both modes as the accent for the spinner, the counts, the
 * cover border and the selected tab.
 */
private val GP_BG = Color(0xFF222222)
private val GP_TEXT = Color(0xFFD6D0C5)
private val GP_SUB = Color(0xFFA6A19A)
internal val GP_BLUE = Color(0xFF0000FF)

@Composable
internal fun GroupProfileAction(icon: ImageVector, label: String, modifier: Modifier, fg: Color, card: Color, onClick: () -> Unit) {
    Column(modifier = modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The screen passes fg as GP_TEXT only when darkMode is on, so this comparison picks the
        // dark circle fill in dark mode and the light one otherwise.
        Box(modifier = Modifier.size(46.dp).clip(CircleShape).background(Color(if (fg == GP_TEXT) 0xFF333333 else 0xFFF2F2F2)), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(19.dp), tint = fg)
        }
        Text(label, color = fg, fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Composable for the whole profile screen; the opt-in is needed for stickyHeader. All loaded data
 * and UI flags live in remembered state here, and reload and loadStories update them through the
 * lambdas built below.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NativeGroupProfileScreen(
    groupId: Int,
    currentUserId: Int,
    refreshPulse: Long = 0L,
    darkMode: Boolean,
    onBack: () -> Unit,
    onOpenChat: (Int) -> Unit,
    onOpenProfile: (Int) -> Unit,
    onOpenSettings: (Int) -> Unit
) {
    // reload launches its work in this scope, which is tied to the screen's composition, not in
    // the LaunchedEffect coroutines that call it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The story pieces (the strip, the upload and delete buttons) share these holders with the
    // screen, which reads them through the delegates beside them.
    val groupState = remember { mutableStateOf<NativeGroupItemDto?>(null) }
    var group by groupState
    var members by remember { mutableStateOf<List<NativeGroupMemberDto>>(emptyList()) }
    val groupStoriesState = remember { mutableStateOf<List<GroupStoryRow>>(emptyList()) }
    var groupStories by groupStoriesState
    var loading by remember { mutableStateOf(true) }
    var loadingMembers by remember { mutableStateOf(false) }
    val loadingStoriesState = remember { mutableStateOf(false) }
    var loadingStories by loadingStoriesState
    var error by remember { mutableStateOf("") }
    var membersError by remember { mutableStateOf("") }
    val storiesErrorState = remember { mutableStateOf("") }
    var storiesError by storiesErrorState
    val tabState = remember { mutableIntStateOf(0) }
    var tab by tabState
    var search by remember { mutableStateOf("") }
    val notifications = remember { mutableStateOf(true) }
    val showStoryViewerState = remember { mutableStateOf(false) }
    var showStoryViewer by showStoryViewerState
    // Keyed on groupId, so switching groups resets the viewer position to the first story; the
    // other flags are not keyed and survive a groupId change.
    val selectedStoryIndexState = remember(groupId) { mutableIntStateOf(0) }
    var selectedStoryIndex by selectedStoryIndexState
    val pendingDeleteStoryState = remember { mutableStateOf<NativeStoryItem?>(null) }
    var pendingDeleteStory by pendingDeleteStoryState
    val pendingStoryUriState = remember { mutableStateOf<Uri?>(null) }
    var pendingStoryUri by pendingStoryUriState
    val storyTitleState = remember { mutableStateOf("") }
    var storyTitle by storyTitleState
    val uploadingStoryState = remember { mutableStateOf(false) }
    var uploadingStory by uploadingStoryState
    // Theme colours come from darkMode alone; card matches bg in light mode, so cards there stand
    // out only by elevation.
    val bg = if (darkMode) GP_BG else Color.White
    val card = if (darkMode) Color(0xFF2B2B2B) else Color.White
    val fg = if (darkMode) GP_TEXT else Color(0xFF171717)
    val sub = if (darkMode) GP_SUB else Color(0xFF777777)
    // A cancelled pick delivers null and changes nothing; a picked uri opens the title dialog
    // below and clears any title left from an earlier pick. GetContent takes a single MIME type,
    // so the picker is offered images and videos through EXTRA_MIME_TYPES.
    val storyPicker = rememberLauncherForActivityResult(object : ActivityResultContracts.GetContent() {
        override fun createIntent(context: Context, input: String) =
            super.createIntent(context, input).putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
    }) { uri ->
        if (uri != null) { pendingStoryUri = uri; storyTitle = "" }
    }

    // Runs on first composition and again whenever groupId changes, loading group, members and
    // stories in that order.
    LaunchedEffect(groupId) { reload(scope, groupId, { loading = it }, { error = it }, { group }, { group = it }, { loadingMembers = it }, { members = it }, { membersError = it }, { loadingStories = it }, { storiesError = it }, currentUserId, { groupStories = it }) }
    // The refreshPulse > 0 guard skips the initial 0, so first composition loads only once through
    // the effect above. Any later pulse value, for example 0 to 1, triggers a full reload.
    LaunchedEffect(refreshPulse, groupId) { if (refreshPulse > 0) reload(scope, groupId, { loading = it }, { error = it }, { group }, { group = it }, { loadingMembers = it }, { members = it }, { membersError = it }, { loadingStories = it }, { storiesError = it }, currentUserId, { groupStories = it }) }
    // Shown while a picked uri is pending. Dismissal and both buttons are blocked while
    // uploadingStory is true. An edit longer than 100 characters is rejected whole rather than
    // truncated, so pasting 120 characters leaves the old title.
    if (pendingStoryUri != null) {
        AlertDialog(
            onDismissRequest = { if (!uploadingStory) pendingStoryUri = null },
            confirmButton = { scope.UploadStoryButton(context, groupId, currentUserId, uploadingStoryState, storyTitleState, pendingStoryUriState, loadingStoriesState, storiesErrorState, groupState, groupStoriesState) },
            dismissButton = { TextButton(enabled = !uploadingStory, onClick = { pendingStoryUri = null }) { Text("Cancelar") } },
            title = { Text("Título de la historia") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { Text("La historia estará visible para los integrantes durante 24 horas.", color = sub, fontSize = 13.sp); OutlinedTextField(storyTitle, { if (it.length <= 100) storyTitle = it }, label = { Text("Título") }, singleLine = true, modifier = Modifier.fillMaxWidth()) } }
        )
    }

    // Opened only with a non-empty list, so selectedStoryIndex points into groupStories. Choosing
    // delete in the viewer stores the story, which opens the confirmation dialog below.
    if (showStoryViewer && groupStories.isNotEmpty()) {
        NativeStoryViewer(
            groupStories.map { it.asViewerItem() },
            { showStoryViewer = false },
            selectedStoryIndex,
            false,
            { story -> pendingDeleteStory = story }
        )
    }

    // Visible whenever a story is waiting for delete confirmation; either button or a dismissal
    // clears pendingDeleteStory and closes it.
    if (pendingDeleteStory != null) {
        AlertDialog(
            onDismissRequest = { pendingDeleteStory = null },
            title = { Text("Eliminar historia") },
            text = { Text("¿Deseas eliminar esta historia del grupo?") },
            confirmButton = { DeleteStoryButton(scope, groupId, selectedStoryIndexState, context, pendingDeleteStoryState, groupStoriesState, showStoryViewerState) },
            dismissButton = { TextButton(onClick = { pendingDeleteStory = null }) { Text("Cancelar") } }
        )
    }

    // Three states: a spinner while loading, the error text (or a default) when no group was
    // found, and the profile otherwise. The toolbar Row after this block is drawn on top in every
    // state.
    Box(Modifier.fillMaxSize().background(bg)) {
        if (loading) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = GP_BLUE) }
        else if (group == null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(error.ifBlank { "Grupo no disponible" }, color = fg) }
        else {
            // group was just checked non-null in this branch, and copying it into g keeps the
            // items below reading one value.
            val g = group!!
            val lazyListState = rememberLazyListState()
            // Status bar height, used to push the pinned tab row below the floating toolbar.
            val pinnedToolbarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
            // derivedStateOf recomputes on every layout but only triggers recomposition when the
            // boolean flips. The tabs count as pinned once their item offset reaches 0 or less,
            // which means they are sticking at the top.
            val tabsPinned by remember { derivedStateOf { lazyListState.layoutInfo.visibleItemsInfo.any { it.key == "group-profile-tabs" && it.offset <= 0 } } }
            LazyColumn(modifier = Modifier.fillMaxSize(), state = lazyListState, contentPadding = PaddingValues(bottom = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The cover tile, then the header whose avatar rises over the cover's lower edge.
            item(key = "group-cover") { with(NativeGroupCoverItem(g)) { invoke() } }
            item(key = "group-identity") { with(NativeGroupProfileItem(g, sub, fg, darkMode, card, onOpenChat, groupId, onOpenSettings, notifications, tabState)) { invoke() } }
            // A tapped story stores its index before showing the viewer, so the viewer opens on
            // that story.
            item(key = "group-stories") {
                with(NativeGroupStoriesItem(card, sub, fg, scope, groupId, currentUserId, loadingStoriesState, storiesErrorState, groupState, groupStoriesState, storyPicker, uploadingStoryState, darkMode, selectedStoryIndexState, showStoryViewerState)) { Content() }
            }
            // Its key must equal the string tested in tabsPinned, or pin detection never fires.
            // When pinned, the row gets a solid background and top padding of status bar plus
            // 62dp, the toolbar's height. With a 24dp status bar that is 86dp, placing the tabs
            // just below the toolbar.
            stickyHeader(key = "group-profile-tabs") {
                Row(Modifier.fillMaxWidth().background(if (tabsPinned) card else Color.Transparent).padding(top = if (tabsPinned) pinnedToolbarTop + 62.dp else 0.dp).padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("Miembros", "Multimedia").forEachIndexed { index, label ->
                        val selected = tab == index
                        Box(Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(if (selected) GP_BLUE else if (darkMode) Color(0xFF333333) else Color(0xFFF2F2F2)).clickable { tab = index }.padding(vertical = 9.dp), contentAlignment = Alignment.Center) {
                            Text(label, color = if (selected) Color.White else if (darkMode) fg else sub, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        }
                    }
                }
            }
            // In the members tab, loading wins over error, and error wins over the list. The
            // filter matches nombre or usuario case-insensitively, and a blank search shows
            // everyone: "ana" matches "Ana" or "mariana". Items are keyed by member id, and
            // LazyColumn rejects duplicate keys.
            if (tab == 0) {
                item(key = "group-member-search") { OutlinedTextField(search, { search = it }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
                when { loadingMembers -> item { CircularProgressIndicator(color = GP_BLUE) }; membersError.isNotBlank() -> item { Text(membersError, color = sub) }; else -> items(members.filter { search.isBlank() || it.nombre.contains(search, true) || it.usuario.contains(search, true) }, key = { it.id }) { memberRow(it, onOpenProfile, darkMode, sub, fg) } }
            } else item(key = "group-multimedia-empty") { Text("", color = sub) }
            }
        }
        // The floating toolbar sits at the top over the list, below the status bar, with a
        // translucent background so content scrolls visibly beneath it.
        Row(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(start = 16.dp, top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding(), end = 16.dp).height(62.dp).shadow(8.dp, RoundedCornerShape(30.dp)).clip(RoundedCornerShape(30.dp)).background(Color(if (darkMode) 0xDD222222 else 0xBFFFFFFF)).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = fg) }
            // Reads group directly, not g, because this Row is also shown while loading or after
            // an error, when group is null.
            Column(Modifier.weight(1f)) { Text(group?.nombre ?: "Grupo", color = fg, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis); Text("Perfil del grupo", color = sub, fontSize = 10.sp) }
            IconButton(onClick = { onOpenSettings(groupId) }) { Icon(Icons.Default.Settings, "Configuración del grupo", tint = fg) }
        }
    }
}

/**
 * Runs the whole load in one launched coroutine, step by step. First it finds the group, then it
 * loads members, then stories. Each step sets its own loading flag and error text through the
 * passed setters, so the screen shows partial results as they arrive.
 */
private fun reload(
    scope: CoroutineScope,
    groupId: Int,
    setLoading: (Boolean) -> Unit,
    setError: (String) -> Unit,
    currentGroup: () -> NativeGroupItemDto?,
    setGroup: (NativeGroupItemDto?) -> Unit,
    setLoadingMembers: (Boolean) -> Unit,
    setMembers: (List<NativeGroupMemberDto>) -> Unit,
    setMembersError: (String) -> Unit,
    setLoadingStories: (Boolean) -> Unit,
    setStoriesError: (String) -> Unit,
    currentUserId: Int,
    setGroupStories: (List<GroupStoryRow>) -> Unit
) {
    scope.launchSafely {
        setLoading(true); setError("")
        try {
            // Requests the whole groups list and keeps the entry whose id matches; no match stores
            // null and sets a not-found message.
            val response = ApiClient.api.nativeGroups("")
            val found = response.groups.firstOrNull { it.id == groupId }
            setGroup(found)
            if (found == null) setError("No se encontró el grupo.")
        } catch (e: Throwable) { setError(e.message ?: "No se pudo cargar el perfil.") }
        setLoading(false)
        // currentGroup reads live state through a lambda, so it sees the value just stored above;
        // with no group, members and stories are not requested.
        if (currentGroup() == null) return@launchSafely
        setLoadingMembers(true); setMembersError("")
        try {
            val response = ApiClient.api.nativeGroupMembers(groupId)
            // Members are stored only when the response is ok and the server reports member
            // support; otherwise the server message, or a fixed fallback, becomes the members
            // error.
            if (response.ok && response.members_supported) setMembers(response.members)
            else setMembersError(response.message ?: "Actualiza api/v1/groups.php con el archivo incluido en el ZIP para cargar los integrantes.")
        } catch (e: Throwable) {
            setMembersError(e.message ?: "No se pudieron cargar los integrantes.")
        }
        setLoadingMembers(false)
        // Stories load after members in the same coroutine, whether or not the members request
        // failed.
        loadStories(groupId, setLoadingStories, setStoriesError, currentUserId, currentGroup, setGroupStories)
    }
}

/**
 * Trims the input and returns "" for null or blank. Absolute URIs pass through as they are, and
 * relative paths are resolved against a fixed base URL. If parsing throws, the trimmed value is
 * returned unchanged, so " uploads/a.jpg " becomes the base plus "uploads/a.jpg".
 */
internal fun fullUrl(raw: String?): String {
    val value = raw?.trim().orEmpty()
    if (value.isBlank()) return ""
    return runCatching {
        if (URI(value).isAbsolute) value else URL(URL(ApiClient.API_ORIGIN), value).toString()
    }.getOrDefault(value)
}

/**
 * Parses the stories response by hand from the raw body. A false "ok" is thrown as an exception,
 * so its message lands in the same catch as network and JSON errors. finally clears the loading
 * flag on every path.
 */
private suspend fun loadStories(
    groupId: Int,
    setLoading: (Boolean) -> Unit,
    setError: (String) -> Unit,
    currentUserId: Int,
    currentGroup: () -> NativeGroupItemDto?,
    setStories: (List<GroupStoryRow>) -> Unit
) {
    setLoading(true); setError("")
    try {
        val data = JSONObject(ApiClient.api.groupStories(groupId).string())
        if (!data.optBoolean("ok")) throw IllegalStateException(data.optString("mensaje", "No se pudieron cargar las historias."))
        // A missing array is treated as no stories rather than as an error.
        val array = data.optJSONArray("historias") ?: JSONArray()
        val parsed = buildList {
            for (i in 0 until array.length()) {
                // Skips entries that are not objects, have a missing or non-positive id (optInt
                // gives 0), or have no usable media path.
                val item = array.optJSONObject(i) ?: continue
                val id = item.optInt("id")
                val rawMedia = fullUrl(item.optString("archivo"))
                if (id <= 0 || rawMedia.isBlank()) continue
                // .sin media gets the story id appended, keeping any existing query
                val media = if (rawMedia.substringBefore('?').endsWith(".sin", true)) {
                    // For story id 7, "a.sin" becomes "a.sin?story_id=7" and "a.sin?v=2" becomes
                    // "a.sin?v=2&story_id=7".
                    if (rawMedia.contains('?')) "$rawMedia&story_id=$id" else "$rawMedia?story_id=$id"
                } else rawMedia
                // The last row field is true when the current user wrote the story or is the
                // group's creator; a missing creator_id counts as 0.
                val authorId = item.optInt("usuario_id")
                add(
                    GroupStoryRow(
                        id,
                        authorId,
                        media,
                        item.optString("tipo"),
                        item.optString("titulo"),
                        item.optString("autor").ifBlank { "Integrante" },
                        fullUrl(item.optString("foto_perfil")),
                        item.optString("fecha_publicacion"),
                        authorId == currentUserId || currentUserId == (currentGroup()?.creator_id ?: 0)
                    )
                )
            }
        }
        // Stories are replaced only on success; after a failure the previous list stays and
        // storiesError explains why.
        setStories(parsed)
    } catch (e: Exception) {
        setError(e.message ?: "No se pudieron cargar las historias.")
    } finally {
        setLoading(false)
    }
}

/** The same load for the story pieces, which hold the screen's state holders. */
internal suspend fun loadStories(
    groupId: Int,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    currentUserId: Int,
    group: MutableState<NativeGroupItemDto?>,
    stories: MutableState<List<GroupStoryRow>>
) = loadStories(groupId, { loading.value = it }, { error.value = it }, currentUserId, { group.value }, { stories.value = it })

/**
 * Copies a picked content uri into the app cache on the IO dispatcher and returns the new file.
 * The extension comes from the display name if it has one, otherwise from the MIME type, otherwise
 * "jpg". "clip.MOV" keeps "MOV"; an unnamed video/quicktime gets "mov".
 */
internal suspend fun copyPickedStoryToCache(context: Context, uri: Uri): File = withContext(Dispatchers.IO) {
    var originalName = ""
    // query can return null, in which case originalName stays empty; use closes the cursor.
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) originalName = cursor.getString(0).orEmpty()
    }
    val mime = context.contentResolver.getType(uri).orEmpty()
    // substringAfterLast returns "" when the name has no dot, which sends the choice to the MIME
    // checks.
    val extension = originalName.substringAfterLast('.', "").takeIf { it.isNotBlank() } ?: when {
        mime.contains("png") -> "png"
        mime.contains("webp") -> "webp"
        mime.contains("gif") -> "gif"
        mime.contains("mp4") -> "mp4"
        mime.contains("webm") -> "webm"
        mime.contains("quicktime") -> "mov"
        else -> "jpg"
    }
    // The file name gets a millisecond timestamp so that separate picks get separate cache files.
    val temp = File(context.cacheDir, "group_story_${System.currentTimeMillis()}.$extension")
    // A null input stream throws through error, so callers get an exception instead of an empty
    // file.
    context.contentResolver.openInputStream(uri)?.use { input -> temp.outputStream().use { input.copyTo(it) } } ?: error("No se pudo leer el archivo seleccionado.")
    temp
}
