/*
 * Shows stories one at a time over the screen, starting at startIndex: a dark full-screen dialog
 * holding NativeStoryBoxContent inside a BoxWithConstraints. The viewer owns the page's holders
 * (index, like state, the comments sheet and its list, draft and flags), the progress ring's
 * Animatable and one ExoPlayer for video stories. A picture runs for STORY_PHOTO_MS; a video
 * follows its player and moves on when it ends. The sheet open pauses the ring. At the end of the
 * ring the viewer goes to the next story, or closes after the last one. Swipes go through
 * detectStoryDrag and taps through the page's two halves. StoryVideoBlurBackdrop draws a video's
 * first frame blurred behind its player.
 */
package app.sinfiltro.nativeapp

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeStoryCommentDto
import app.sinfiltro.nativeapp.data.SinFiltroOrigin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** How long a picture story stays before the viewer moves on. */
internal const val STORY_PHOTO_MS = 6_000

@Composable
internal fun NativeStoryViewer(
    items: List<NativeStoryItem>,
    onClose: () -> Unit,
    startIndex: Int,
    interactionsEnabled: Boolean,
    onDelete: (NativeStoryItem) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val index = remember(items) { mutableIntStateOf(startIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))) }
    val story = items.getOrNull(index.intValue) ?: return
    // Each story keeps its like state while the viewer is open; its comments start fresh.
    val likeStates = remember(items) { HashMap<Int, Pair<MutableState<Boolean>, MutableIntState>>() }
    val (liked, likes) = likeStates.getOrPut(story.id) { mutableStateOf(story.liked) to mutableIntStateOf(story.likes) }
    val showStoryComments = remember(story.id) { mutableStateOf(false) }
    val storyComments = remember(story.id) { mutableStateOf(emptyList<NativeStoryCommentDto>()) }
    val storyCommentsLoading = remember(story.id) { mutableStateOf(false) }
    val storyCommentDraft = remember(story.id) { mutableStateOf("") }
    val storyCommentSending = remember(story.id) { mutableStateOf(false) }
    val progress = remember(story.id) { Animatable(0f) }
    val isSinStory = story.url.substringBefore('?').endsWith(".sin", true)
    val isNativeVideoStory = story.video && !isSinStory
    val storyVideoUrl = SinFiltroOrigin.resolve(absoluteUrl(story.url) ?: story.url)
    // One player for the viewer, its requests carrying the session cookie so protected stories load.
    val storyVideoPlayer = remember {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(
                        context,
                        DefaultHttpDataSource.Factory().setDefaultRequestProperties(
                            mapOf("Cookie" to ApiClient.httpCookieHeader(ApiClient.API_ORIGIN)).filterValues { it.isNotBlank() },
                        ),
                    ),
                ),
            )
            .build()
    }
    DisposableEffect(storyVideoPlayer) { onDispose { storyVideoPlayer.release() } }
    val next = {
        if (index.intValue < items.lastIndex) {
            index.intValue += 1
        } else {
            onClose()
        }
    }
    LaunchedEffect(story.id, isNativeVideoStory) {
        if (isNativeVideoStory) {
            storyVideoPlayer.setMediaItem(MediaItem.fromUri(storyVideoUrl))
            storyVideoPlayer.prepare()
            storyVideoPlayer.playWhenReady = true
        } else {
            storyVideoPlayer.stop()
        }
    }
    LaunchedEffect(story.id, showStoryComments.value) {
        if (showStoryComments.value) {
            storyVideoPlayer.pause()
            return@LaunchedEffect
        }
        if (isNativeVideoStory) {
            // The ring follows the player; the story ends with the video.
            storyVideoPlayer.play()
            while (storyVideoPlayer.playbackState != ExoPlayer.STATE_ENDED) {
                val duration = storyVideoPlayer.duration
                if (duration > 0) progress.snapTo((storyVideoPlayer.currentPosition.toFloat() / duration).coerceIn(0f, 1f))
                delay(100)
            }
        } else {
            val left = ((1f - progress.value) * STORY_PHOTO_MS).toInt()
            progress.animateTo(1f, tween(left, easing = LinearEasing))
        }
        next()
    }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            NativeStoryBoxContent(
                interactionsEnabled, showStoryComments, story, items, index, onClose, scope, liked, likes, context,
                onDelete, isSinStory, isNativeVideoStory, progress, storyVideoUrl, storyVideoPlayer,
                storyComments, storyCommentsLoading, storyCommentDraft, storyCommentSending,
            )(this)
        }
    }
}

/** A video story's first frame, blurred, filling the space behind its player. */
@Composable
internal fun StoryVideoBlurBackdrop(url: String, modifier: Modifier) {
    val frame by produceState<Bitmap?>(null, url) { value = withContext(Dispatchers.IO) { loadStoryVideoFrame(url) } }
    frame?.let { Image(it.asImageBitmap(), null, modifier.blur(18.dp), contentScale = ContentScale.Crop) }
}
