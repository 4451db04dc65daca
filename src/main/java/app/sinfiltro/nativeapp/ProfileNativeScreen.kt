/*
 * A profile page, the signed-in user's own or another user's: the cover with the profile's
 * background behind the page, then ProfileNativeContent (avatar with story ring, accessory and
 * music, name, state, bio, actions, details, blocks, links and groups), buttons to the other
 * sections and the theme switches, the counts (ProfileStatsItem), the story row and highlights,
 * and under the sticky tabs the user's posts as a grid (api/v1/feed.php?user_id=) or, on the own
 * profile, the saved messages. Another user's block state and its CSRF token come from
 * bloquear.php?accion=estado. A tapped post opens in the viewer; everything reloads when
 * refreshPulse changes or Actualizar is tapped.
 */
package app.sinfiltro.nativeapp

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.SinFiltroOrigin
import app.sinfiltro.nativeapp.data.UserDto
import app.sinfiltro.nativeapp.ui.theme.LocalSinFiltroTokens
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * State keyed on user.id is rebuilt when the screen shows another user. The unkeyed holders
 * (selected tab, story viewer and sheet flags) carry over. The block status, stories and posts
 * reload when any of user.id, refreshPulse or the local reload counter changes. The saved-messages
 * tab reloads on the counter only.
 */
@Composable
internal fun ProfileNativeScreen(
    user: UserDto,
    refreshPulse: Long,
    isDarkMode: Boolean,
    isGhostMode: Boolean,
    isOwnProfile: Boolean = true,
    onThemeToggle: () -> Unit,
    onDarkModeToggle: () -> Unit,
    onRefreshProfile: () -> Unit,
    onEditProfile: () -> Unit,
    onOpenEditProfile: () -> Unit = {},
    onWebNavigate: () -> Unit,
    onChatNavigate: () -> Unit,
    onBoomerangsNavigate: () -> Unit,
    onOpenHomeSearch: () -> Unit,
    onOpenDestacadosHome: () -> Unit,
    onOpenPublicarSearch: () -> Unit,
    onOpenPublicWallet: () -> Unit,
    onLogout: () -> Unit,
    onBack: () -> Unit,
    onOpenPost: (PostDto) -> Unit,
) {
    val tokens = LocalSinFiltroTokens.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val profileText = tokens.textPrimary
    // Android's parseColor throws on anything it can't read, for example "1e90ff" without the
    // leading '#', and the catch falls back to Red. The colour is parsed again only when
    // color_perfil changes.
    val profileAccent = remember(user.profile_info.color_perfil) {
        runCatching { Color(android.graphics.Color.parseColor(user.profile_info.color_perfil)) }.getOrDefault(Red)
    }
    // Falls back to the username when the cleaned name comes out blank.
    val displayName = cleanNativeDisplayName(user.nombre).ifBlank { user.usuario }
    val reload = remember { mutableIntStateOf(0) }

    // Follow and block state start from what the server said about this user.
    val isFollowing = remember(user.id, user.is_following) { mutableStateOf(user.is_following) }
    val followBusy = remember(user.id) { mutableStateOf(false) }
    // Keyed on the server count for the same reason. The stats row reads this holder through
    // user.copy, so a local follow change shows in the count without a reload.
    val followersCount = remember(user.id, user.followers_count) { mutableStateOf(user.followers_count) }
    // Each user starts as unblocked with no token until the status call below answers.
    val isBlocked = remember(user.id) { mutableStateOf(false) }
    val blockCsrf = remember(user.id) { mutableStateOf("") }
    val blockBusy = remember(user.id) { mutableStateOf(false) }
    LaunchedEffect(user.id, isOwnProfile, refreshPulse, reload.intValue) {
        if (isOwnProfile) return@LaunchedEffect
        // A failed load leaves the CSRF token blank, so the block button asks for a reload.
        val state = runCatching { ApiClient.api.blockStatus(userId = user.id) }.getOrNull() ?: return@LaunchedEffect
        // Either flag counts as success. Each value is the first non-null field in its chain, and
        // the token ends at "" when every field is null.
        if (state.ok || state.success) {
            isBlocked.value = (state.bloqueado_por_mi ?: state.bloqueado ?: state.estado_bloqueo).nativeApiBoolean()
            blockCsrf.value = state.csrf_token ?: state.token ?: state.csrf ?: state.csrfToken ?: ""
        }
    }

    // The spectrum reads the music through the microphone permission, asked on demand.
    val spectrumPermissionGranted = remember {
        // Checked once on the first composition. Afterwards it changes only through the launcher's
        // result.
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    val spectrumPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        spectrumPermissionGranted.value = it
    }
    // Passed down as requestSpectrumPermission. The grant or refusal lands in
    // spectrumPermissionGranted, which recomposes the content with the new value.
    val requestSpectrumPermission = { spectrumPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO) }

    // The story row and highlights share these holders with the story viewer; the row's add,
    // highlight and delete taps only record what was asked, and ProfileStoryEditor and
    // ProfileStoryDialogs act on it.
    val profileStoryItems = remember(user.id) { mutableStateOf(emptyList<NativeStoryItem>()) }
    // Unlike profileStoryItems these holders are not keyed on the user, so an open viewer or sheet
    // stays when the shown user changes.
    val activeProfileViewerItems = remember { mutableStateOf(emptyList<NativeStoryItem>()) }
    val showProfileStoryViewer = remember { mutableStateOf(false) }
    // Keyed on the highlights list itself, so a user object carrying different highlights replaces
    // local removals.
    val profileHighlights = remember(user.highlights) { mutableStateOf(user.highlights) }
    val showAddStorySheet = remember { mutableStateOf(false) }
    val highlightStoryId = remember { mutableIntStateOf(0) }
    val highlightTitle = remember { mutableStateOf("") }
    val pendingDeleteStoryId = remember { mutableIntStateOf(0) }
    val pendingRemoveHighlightId = remember { mutableIntStateOf(0) }
    val storyActionBusy = remember { mutableStateOf(false) }
    // A failed story load keeps whatever list was shown before.
    LaunchedEffect(user.id, refreshPulse, reload.intValue) {
        runCatching { loadNativeStories(user.id) }.onSuccess { profileStoryItems.value = it }
    }
    val storyRow = ProfileStoryItemContent(
        isOwnProfile, showAddStorySheet, profileAccent, profileText, profileStoryItems, isGhostMode, isDarkMode,
        activeProfileViewerItems, showProfileStoryViewer, highlightStoryId, highlightTitle, pendingDeleteStoryId, storyActionBusy,
    )

    // The posts shown last for this user appear at once while the fresh page loads.
    val posts = remember(user.id) { mutableStateOf(NativeProfileScreenMemory.postsByUser[user.id]) }
    val postsError = remember(user.id) { mutableStateOf("") }
    LaunchedEffect(user.id, refreshPulse, reload.intValue) {
        try {
            val feed = ApiClient.api.profileFeed(user.id)
            // A response that isn't ok throws into the catch, so the memory and the shown list are
            // replaced only by a successful load.
            if (!feed.ok) error(feed.message ?: "No se pudieron cargar las publicaciones.")
            posts.value = feed.posts
            NativeProfileScreenMemory.postsByUser[user.id] = feed.posts
            postsError.value = ""
        } catch (e: Exception) {
            // The posts already shown stay on screen. The grid shows the error only when there are
            // none.
            postsError.value = e.message ?: "No se pudieron cargar las publicaciones."
        }
    }
    // 0 is the posts grid and any other value the saved tab. Because it is not keyed, the chosen
    // tab survives a change of user.
    val selectedTab = remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    // Items 0 to 2 are the header, the stats and the stories, and index 3 is the sticky tab bar.
    // The flag turns true once the list is scrolled so that the tab bar is the first visible item.
    // derivedStateOf recomposes readers only when the flag flips, not on every scroll index.
    val tabsPinned = remember { derivedStateOf { listState.firstVisibleItemIndex >= 3 } }

    Box(Modifier.fillMaxSize().background(tokens.screenBackground)) {
        val background = user.profile_info.fondo_perfil
        if (background.isNotBlank()) {
            val blur = if (isDarkMode) user.profile_info.fondo_blur_oscuro else user.profile_info.fondo_blur_claro
            // The overlay alpha is (100 - density) / 100: density 70 gives alpha 0.3, and density
            // 0 gives an opaque overlay that hides the picture. Out-of-range values are clamped,
            // so -20 gives 1.0 and 130 gives 0.
            val density = if (isDarkMode) user.profile_info.fondo_densidad_oscuro else user.profile_info.fondo_densidad_claro
            AsyncImage(absoluteUrl(background), null, rememberAuthenticatedImageLoader(), Modifier.fillMaxSize().blur(blur.dp), contentScale = ContentScale.Crop)
            // The density is how much of the theme's background covers the picture, in percent.
            Box(Modifier.fillMaxSize().background(tokens.screenBackground.copy(alpha = (100 - density).coerceIn(0, 100) / 100f)))
        }
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = profileText) }
                Text(displayName, color = profileText, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Ways to the other sections and the theme switches, in one row that scrolls sideways.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chips marked own-profile only (edit, publish, wallet, ghost mode, logout) are
                // left out on another user's page. "Chats" calls onWebNavigate and "Grupos" calls
                // onChatNavigate, the same callbacks the content gets as onMessages and onGroups.
                if (isOwnProfile) AssistChip(onClick = onEditProfile, label = { Text("Editar perfil") })
                AssistChip(onClick = onOpenDestacadosHome, label = { Text("Inicio") })
                AssistChip(onClick = onWebNavigate, label = { Text("Chats") })
                AssistChip(onClick = onChatNavigate, label = { Text("Grupos") })
                AssistChip(onClick = onBoomerangsNavigate, label = { Text("Bumeranes") })
                AssistChip(onClick = onOpenHomeSearch, label = { Text("Buscar") })
                if (isOwnProfile) AssistChip(onClick = onOpenPublicarSearch, label = { Text("Publicar") })
                if (isOwnProfile) AssistChip(onClick = onOpenPublicWallet, label = { Text("Billetera") })
                AssistChip(onClick = onDarkModeToggle, label = { Text(if (isDarkMode) "Modo claro" else "Modo oscuro") })
                if (isOwnProfile) AssistChip(onClick = onThemeToggle, label = { Text(if (isGhostMode) "Salir del modo fantasma" else "Modo fantasma") })
                // Bumps the counter first, which rekeys this screen's block, story, post and
                // saved-message loads, then asks the caller to refresh the user.
                AssistChip(onClick = { reload.intValue++; onRefreshProfile() }, label = { Text("Actualizar") })
                if (isOwnProfile) AssistChip(onClick = onLogout, label = { Text("Cerrar sesión") })
            }
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                item {
                    // The avatar band at the top of the content hangs over the cover's lower edge.
                    Box(Modifier.fillMaxWidth()) {
                        ProfileCover(user.cover_url, profileAccent)
                        // Content starts 150dp down, 40dp above the bottom of the 190dp cover.
                        Box(Modifier.padding(top = 150.dp)) {
                            ProfileNativeContent(
                                user = user,
                                profileText = profileText,
                                isOwnProfile = isOwnProfile,
                                foreground = profileText,
                                darkMode = isDarkMode,
                                blockBusy = blockBusy,
                                blockCsrf = blockCsrf,
                                isBlocked = isBlocked,
                                context = context,
                                profileStoryScope = scope,
                                onEdit = onOpenEditProfile,
                                detailPairs = profileDetailPairs(user),
                                glass = tokens.surfaceElevated,
                                line = tokens.hairlineBorder,
                                favoritePairs = profileFavoritePairs(user),
                                profileAccent = profileAccent,
                                profileStoryItems = profileStoryItems,
                                activeProfileViewerItems = activeProfileViewerItems,
                                showProfileStoryViewer = showProfileStoryViewer,
                                ghostMode = isGhostMode,
                                displayName = displayName,
                                requestSpectrumPermission = requestSpectrumPermission,
                                spectrumPermissionGranted = spectrumPermissionGranted,
                                isFollowing = isFollowing,
                                followBusy = followBusy,
                                followersCount = followersCount,
                                onMessages = onWebNavigate,
                                onGroups = onChatNavigate,
                            )
                        }
                    }
                }
                item {
                    Box(Modifier.padding(horizontal = 16.dp)) {
                        // The count is taken from the local holder, so a follow toggled in the
                        // content updates it at once.
                        ProfileStatsItem(tokens.hairlineBorder, user.copy(followers_count = followersCount.value), profileText)
                    }
                }
                item {
                    // The own profile always shows the row so its add button is reachable. Another
                    // user's row appears only when they have stories.
                    if (isOwnProfile || profileStoryItems.value.isNotEmpty()) with(storyRow) { Content() }
                    if (profileHighlights.value.isNotEmpty()) {
                        ProfileHighlightsItem(
                            profileText, profileHighlights, profileAccent, isDarkMode, profileStoryItems, activeProfileViewerItems,
                            showProfileStoryViewer, context, isOwnProfile, pendingRemoveHighlightId, storyActionBusy,
                        )
                    }
                }
                stickyHeader {
                    // The tab bar gets the screen background so that rows scrolling under it don't
                    // show through.
                    Box(Modifier.background(tokens.screenBackground)) {
                        ProfileTabsStickyHeader(0.dp, tabsPinned, profileText, tokens.textMuted, selectedTab)
                    }
                }
                if (selectedTab.intValue == 0) {
                    val shown = posts.value
                    when {
                        // The error check comes before the null check, so an error hides the
                        // loading placeholder. When posts remembered from before exist, they are
                        // shown and the error stays hidden.
                        postsError.value.isNotBlank() && shown == null -> item { ProfileNote(postsError.value, Red) }
                        shown == null -> item { Box(Modifier.fillMaxWidth().height(120.dp)) { NativeLoadingPlaceholderContent() } }
                        shown.isEmpty() -> item { ProfileNote("Todavía no hay publicaciones.", tokens.textMuted) }
                        else -> items(shown.chunked(3)) { row ->
                            Row(Modifier.fillMaxWidth().padding(horizontal = 2.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                row.forEach { post -> ProfilePostTile(post, Modifier.weight(1f).padding(bottom = 2.dp)) { onOpenPost(post) } }
                                // Pads a short last row so each tile keeps a third of the width: 7
                                // posts give rows of 3, 3 and 1, and the last row gets 2 spacers.
                                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                } else if (!isOwnProfile) {
                    item { ProfileNote("Los guardados solo los ve su dueño.", tokens.textMuted) }
                } else {
                    // The reload counter is passed in, so Actualizar also refetches the saved
                    // messages.
                    item { ProfileSavedMessages(reload.intValue) }
                }
            }
        }
        // Always composed, because delete and highlight requests recorded from the story row, the
        // highlights or the viewer all end up here.
        ProfileStoryDialogs(
            user, profileStoryItems, profileHighlights, highlightStoryId, highlightTitle, pendingDeleteStoryId,
            pendingRemoveHighlightId, storyActionBusy,
        )
        if (isOwnProfile) ProfileStoryEditor(user, isDarkMode, showAddStorySheet, profileStoryItems)
        if (showProfileStoryViewer.value) {
            // Deleting from the viewer only records the story id in pendingDeleteStoryId, which
            // the dialogs above pick up.
            NativeStoryViewer(
                items = activeProfileViewerItems.value,
                onClose = { showProfileStoryViewer.value = false },
                startIndex = 0,
                interactionsEnabled = true,
                onDelete = { story -> pendingDeleteStoryId.intValue = story.id },
            )
        }
    }
}

/** Details the owner chose to show, in the order the edit screen lists them; blanks are left out. */
private fun profileDetailPairs(user: UserDto): List<Pair<String, String>> {
    val info = user.profile_info
    // A private field becomes null through takeIf and listOfNotNull drops it. The blank filter
    // then drops empty values. A hidden birthday and a blank profession give a list without either
    // row.
    return listOfNotNull(
        "Pronombres" to info.pronombres,
        ("Cumpleaños" to info.fecha_nacimiento).takeIf { user.privacy.mostrar_fecha_nacimiento },
        ("Ubicación" to info.ubicacion).takeIf { user.privacy.mostrar_ubicacion },
        "Profesión" to info.profesion,
        "Estudios" to info.estudios,
        "Intereses" to info.intereses,
        "Hobbies" to info.hobbies,
    ).filter { it.second.isNotBlank() }
}

/**
 * The same blank filter, in a fixed order, with no privacy switch on any field.
 */
private fun profileFavoritePairs(user: UserDto): List<Pair<String, String>> {
    val info = user.profile_info
    return listOf(
        "Música" to info.musica,
        "Película" to info.pelicula,
        "Serie" to info.serie,
        "Videojuego" to info.videojuego,
        "Frase" to info.frase,
    ).filter { it.second.isNotBlank() }
}

/** The cover picture across the top, or the profile colour when there is none. */
@Composable
private fun ProfileCover(coverUrl: String?, accent: Color) {
    val modifier = Modifier.fillMaxWidth().height(190.dp)
    val cover = coverUrl.orEmpty()
    when {
        // A null or blank cover shows the profile colour at 35% alpha.
        cover.isBlank() -> Box(modifier.background(accent.copy(alpha = 0.35f)))
        // A .sin path, checked before any query and case-insensitively, goes through the SINF
        // media view, and any other path loads as a plain image.
        cover.substringBefore('?').endsWith(".sin", true) -> SinfGenericMedia(cover, "avatar", modifier, true, maximized = true)
        else -> AsyncImage(absoluteUrl(cover), "Portada", rememberAuthenticatedImageLoader(), modifier, contentScale = ContentScale.Crop)
    }
}

@Composable
private fun ProfileNote(text: String, color: Color) {
    Text(text, color = color, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
}

/**
 * One square of the posts grid: the picture, a video's poster frame (a protected video is decoded
 * first) under a play mark, or the text of a post without media.
 */
@Composable
private fun ProfilePostTile(post: PostDto, modifier: Modifier, onClick: () -> Unit) {
    val tokens = LocalSinFiltroTokens.current
    val context = LocalContext.current
    val url = post.media_url.orEmpty()
    // Either the server's flag or a .sin path marks the media as protected.
    val protectedMedia = post.media_protected || url.substringBefore('?').endsWith(".sin", true)
    Box(
        modifier.aspectRatio(1f).clip(RoundedCornerShape(4.dp)).background(tokens.surfaceElevated).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // A post without media shows its description, or its tipo when the description is
            // blank.
            url.isBlank() -> Text(
                post.descripcion.ifBlank { post.tipo }, color = tokens.textPrimary, fontSize = 12.sp,
                maxLines = 4, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(8.dp),
            )
            // Tested before protectedMedia, so a protected video takes this branch and never
            // reaches SinfGenericMedia.
            post.media_kind == "video" -> {
                // Starts from the poster cache and loads only on a miss. The url key restarts the
                // load when the tile shows another post.
                val poster by produceState(ProfileVideoPosterCache.get(url), url) {
                    if (value == null) value = withContext(Dispatchers.IO) {
                        if (protectedMedia) {
                            // A failed decode or frame grab gives null. Here only a protected
                            // poster that succeeded is stored in ProfileVideoPosterCache.
                            runCatching { posterBitmap(SinfNativeDecoder.decodeToCachedFile(context, url, "video").file) }.getOrNull()
                                ?.also { ProfileVideoPosterCache.put(url, it) }
                        } else {
                            // Falls back to the raw url when absoluteUrl returns null.
                            loadPosterFrame(SinFiltroOrigin.resolve(absoluteUrl(url) ?: url), true)
                        }
                    }
                }
                // Without a poster the tile shows only the play mark on the surface colour.
                poster?.let { Image(it.asImageBitmap(), post.descripcion, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                Icon(Icons.Filled.PlayArrow, "Video", tint = Color.White, modifier = Modifier.size(30.dp))
            }
            protectedMedia -> SinfGenericMedia(url, "miniatura", Modifier.fillMaxSize(), false, maximized = true, contentDescription = post.descripcion)
            else -> AsyncImage(absoluteUrl(url), post.descripcion, rememberAuthenticatedImageLoader(), Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/** The owner's saved messages, listed under the profile's second tab. */
@Composable
private fun ProfileSavedMessages(reload: Int) {
    val tokens = LocalSinFiltroTokens.current
    // Null while loading. The Result then holds either the texts or the failure. The reload key
    // fetches again on Actualizar.
    val saved by produceState<Result<List<String>>?>(null, reload) {
        value = runCatching {
            val response = ApiClient.api.savedChatMessages()
            if (!response.ok) error(response.error ?: "No se pudieron cargar los guardados.")
            // Each message shows its contenido, then its nombre_archivo, then its archivo,
            // whichever is the first non-blank.
            response.mensajes.map { it.contenido.ifBlank { it.nombre_archivo.ifBlank { it.archivo } } }
        }
    }
    // Each early return ends the composable with a single state: loading, then error, then empty.
    val loaded = saved ?: return Box(Modifier.fillMaxWidth().height(120.dp)) { NativeLoadingPlaceholderContent() }
    val texts = loaded.getOrElse { return ProfileNote(it.message ?: "No se pudieron cargar los guardados.", Red) }
    if (texts.isEmpty()) return ProfileNote("No tienes mensajes guardados.", tokens.textMuted)
    Column(Modifier.padding(horizontal = 16.dp)) { texts.forEach { NativeListRow(it, "") } }
}
