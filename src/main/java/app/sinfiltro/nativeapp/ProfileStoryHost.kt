/*
 * What the profile's story row and highlights ask for, on the profile page. ProfileStoryEditor
 * answers the row's "Tu historia" tile (showAddStorySheet) with the system picker; a picked photo
 * or video opens ProfileStoryContent over the page, a video with its frames, duration and a
 * preview player, and the editor publishes it through uploadProfileStory. ProfileStoryDialogs asks
 * before a story is deleted (pendingDeleteStoryId), names a new highlight (highlightStoryId) and
 * asks before a highlight is removed (pendingRemoveHighlightId), each action keeping the row busy
 * until the server answers.
 */
package app.sinfiltro.nativeapp

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.transformer.Transformer
import app.sinfiltro.nativeapp.data.ProfileHighlightDto
import app.sinfiltro.nativeapp.data.UserDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun ProfileStoryEditor(
    user: UserDto,
    darkMode: Boolean,
    showAddStorySheet: MutableState<Boolean>,
    profileStoryItems: MutableState<List<NativeStoryItem>>,
) {
    val storyContext = LocalContext.current
    val profileStoryScope = rememberCoroutineScope()
    val selectedStoryUri = remember { mutableStateOf<Uri?>(null) }
    val selectedStoryIsVideo = remember { mutableStateOf(false) }
    val storyThumbnails = remember { mutableStateOf(emptyList<Bitmap>()) }
    val thumbnailError = remember { mutableStateOf(false) }
    val videoDurationMs = remember { mutableLongStateOf(0L) }
    val selectedStartMs = remember { mutableFloatStateOf(0f) }
    val selectedEndMs = remember { mutableFloatStateOf(0f) }
    val playheadMs = remember { mutableFloatStateOf(0f) }
    val exportError = remember { mutableStateOf<String?>(null) }
    val exportedClipPath = remember { mutableStateOf<String?>(null) }
    val isExportingClip = remember { mutableStateOf(false) }
    val activeTransformer = remember { mutableStateOf<Transformer?>(null) }
    val storyTitle = remember { mutableStateOf("") }
    val uploadingStory = remember { mutableStateOf(false) }
    // Each pick starts the editor afresh; the picked type tells a video from a photo.
    val storyMediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedStoryIsVideo.value = storyContext.contentResolver.getType(uri)?.startsWith("video/") == true
            storyThumbnails.value = emptyList()
            thumbnailError.value = false
            videoDurationMs.longValue = 0L
            exportError.value = null
            exportedClipPath.value = null
            storyTitle.value = ""
            selectedStoryUri.value = uri
        }
    }
    LaunchedEffect(showAddStorySheet.value) {
        if (showAddStorySheet.value) {
            showAddStorySheet.value = false
            storyMediaPicker.launch("*/*")
        }
    }
    val mediaUri = selectedStoryUri.value ?: return
    // A video's frames and duration; the whole video is selected at first.
    LaunchedEffect(mediaUri, selectedStoryIsVideo.value) {
        if (!selectedStoryIsVideo.value) return@LaunchedEffect
        val (duration, frames) = withContext(Dispatchers.IO) { loadStoryFrames(storyContext, mediaUri) }
        videoDurationMs.longValue = duration
        storyThumbnails.value = frames
        thumbnailError.value = frames.isEmpty()
        selectedStartMs.floatValue = 0f
        selectedEndMs.floatValue = duration.toFloat()
        playheadMs.floatValue = 0f
    }
    val storyPlayer = remember(mediaUri, selectedStoryIsVideo.value) {
        if (!selectedStoryIsVideo.value) null else ExoPlayer.Builder(storyContext).build().apply {
            setMediaItem(MediaItem.fromUri(mediaUri))
            prepare()
        }
    }
    DisposableEffect(storyPlayer) { onDispose { storyPlayer?.release() } }
    BoxWithConstraints(Modifier.fillMaxSize().background(Color(0xB3000000)), contentAlignment = Alignment.Center) {
        ProfileStoryContent(
            darkMode, selectedStartMs, selectedEndMs, playheadMs, storyPlayer, selectedStoryUri, selectedStoryIsVideo,
            mediaUri, storyThumbnails, thumbnailError, videoDurationMs, storyMediaPicker, exportError, exportedClipPath,
            isExportingClip, storyContext, activeTransformer, storyTitle, uploadingStory, profileStoryScope,
            profileStoryItems, user,
        )
    }
}

@Composable
internal fun ProfileStoryDialogs(
    user: UserDto,
    profileStoryItems: MutableState<List<NativeStoryItem>>,
    profileHighlights: MutableState<List<ProfileHighlightDto>>,
    highlightStoryId: MutableIntState,
    highlightTitle: MutableState<String>,
    pendingDeleteStoryId: MutableIntState,
    pendingRemoveHighlightId: MutableIntState,
    storyActionBusy: MutableState<Boolean>,
) {
    val storyContext = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts one story action: the row's buttons wait until it ends.
    fun act(action: suspend () -> Unit) {
        storyActionBusy.value = true
        scope.launchSafely { action() }
    }
    when {
        pendingDeleteStoryId.intValue != 0 -> StoryActionDialog(
            "Eliminar historia", "¿Deseas eliminar esta historia?", "Eliminar", !storyActionBusy.value,
            onDismiss = { pendingDeleteStoryId.intValue = 0 },
        ) {
            act { deleteProfileStory(pendingDeleteStoryId.intValue, user.id, storyContext, profileStoryItems, storyActionBusy, pendingDeleteStoryId) }
        }
        highlightStoryId.intValue != 0 -> StoryActionDialog(
            "Crear destacada", null, "Crear", !storyActionBusy.value && highlightTitle.value.isNotBlank(),
            onDismiss = { highlightStoryId.intValue = 0 },
            field = highlightTitle,
        ) {
            act { createProfileHighlightFromStory(highlightStoryId.intValue, highlightTitle.value.trim(), storyContext, profileHighlights, storyActionBusy, highlightStoryId) }
        }
        pendingRemoveHighlightId.intValue != 0 -> StoryActionDialog(
            "Quitar destacada", "¿Deseas quitar esta historia de tus destacadas?", "Quitar", !storyActionBusy.value,
            onDismiss = { pendingRemoveHighlightId.intValue = 0 },
        ) {
            act { deleteProfileHighlightFromStory(pendingRemoveHighlightId.intValue, storyContext, profileHighlights, storyActionBusy, pendingRemoveHighlightId) }
        }
    }
}

/** A confirmation, or with a field a title to fill (at most 60 characters, as the row cuts it). */
@Composable
private fun StoryActionDialog(
    title: String,
    text: String?,
    confirm: String,
    enabled: Boolean,
    onDismiss: () -> Unit,
    field: MutableState<String>? = null,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            if (field != null) {
                OutlinedTextField(field.value, { field.value = it.take(60) }, label = { Text("Título de la destacada") }, singleLine = true)
            } else if (text != null) {
                Text(text)
            }
        },
        confirmButton = { TextButton(onClick = onConfirm, enabled = enabled) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}
