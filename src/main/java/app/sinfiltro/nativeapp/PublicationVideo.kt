/*
 * Plays a post's video. In the feed (FeedPublicationVideo) a FeedPublicationVideoController plays
 * only while the host marks it active, so one feed video plays at a time; it starts muted (the
 * saved FeedVideoAudioSettings), and its corner buttons switch the sound and choose the quality
 * (FeedVideoQualitySettings), which is asked for as ?quality= and rebuilds the player. In the
 * viewer (ViewerPublicationVideo) a ViewerPublicationVideoController plays at once with the same
 * settings, and offers a retry after an error. Both draw a frame of the video blurred behind it,
 * and both release their player when they leave the screen.
 */
package app.sinfiltro.nativeapp

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.sinfiltro.nativeapp.data.SinFiltroOrigin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A post's media URL as the players fetch it: made absolute, then pointed at the configured
 * origin, since players do not go through the app's HTTP client.
 */
internal fun playableVideoUri(mediaUrl: String): Uri = Uri.parse(SinFiltroOrigin.resolve(absoluteUrl(mediaUrl) ?: mediaUrl))

/**
 * onStarted runs each time the video becomes the one that plays.
 */
@Composable
internal fun FeedPublicationVideo(mediaUrl: String, active: Boolean, modifier: Modifier, onStarted: () -> Unit) {
    val context = LocalContext.current
    val uri = remember(mediaUrl) { playableVideoUri(mediaUrl) }
    val quality = FeedVideoQualitySettings.quality
    val muted = FeedVideoAudioSettings.muted
    var failure by remember(uri, quality) { mutableStateOf<String?>(null) }
    val controller = remember(uri, quality) { FeedPublicationVideoController(uri, quality) { failure = it } }
    DisposableEffect(controller) { FeedPublicationVideoDisposable(controller) }
    LaunchedEffect(controller, active, muted) {
        controller.setPlaybackActive(active)
        if (active) onStarted()
    }
    val backdrop by produceState<Bitmap?>(null, uri) { value = withContext(Dispatchers.IO) { loadVideoBackdropFrame(uri) } }
    var choosingQuality by remember { mutableStateOf(false) }
    Box(modifier.background(Color.Black)) {
        VideoBackdrop(backdrop)
        key(controller) {
            AndroidView(
                factory = { viewContext -> controller.createView(viewContext, false, AndroidColor.TRANSPARENT) },
                modifier = Modifier.fillMaxSize().semantics { contentDescription = "Video del inicio" },
            )
        }
        failure?.let { Text(it, color = Color.White, modifier = Modifier.align(Alignment.Center).padding(16.dp)) }
        Row(Modifier.align(Alignment.BottomEnd).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                TextButton(onClick = { choosingQuality = true }) { FeedVideoQualityOptionText(quality, quality)() }
                DropdownMenu(expanded = choosingQuality, onDismissRequest = { choosingQuality = false }, modifier = Modifier.background(Ink)) {
                    FeedVideoQualitySettings.allowed.forEach { option ->
                        DropdownMenuItem(
                            text = { FeedVideoQualityOptionText(option, quality)() },
                            onClick = {
                                choosingQuality = false
                                FeedVideoQualitySettings.set(context, option)
                            },
                        )
                    }
                }
            }
            IconButton(onClick = { FeedVideoAudioSettings.set(context, !muted) }) {
                Icon(
                    if (muted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                    if (muted) "Activar sonido" else "Silenciar",
                    tint = Color.White,
                )
            }
        }
    }
}

@Composable
internal fun ViewerPublicationVideo(uri: Uri, backdrop: Bitmap?, modifier: Modifier) {
    val quality = FeedVideoQualitySettings.quality
    val muted = FeedVideoAudioSettings.muted
    var failure by remember(uri, quality) { mutableStateOf<String?>(null) }
    val controller = remember(uri, quality) { ViewerPublicationVideoController(uri, quality) { failure = it } }
    DisposableEffect(controller) { ViewerPublicationVideoDisposable(controller) }
    LaunchedEffect(controller, muted) { controller.setPlaybackActive(true) }
    Box(modifier) {
        VideoBackdrop(backdrop)
        key(controller) {
            AndroidView(
                factory = { viewContext -> controller.createView(viewContext, false, AndroidColor.TRANSPARENT) },
                modifier = Modifier.fillMaxSize().semantics { contentDescription = "Video de la publicación" },
            )
        }
        failure?.let { message ->
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(message, color = Color.White)
                TextButton(onClick = {
                    failure = null
                    controller.retryPlayback()
                }) { Text("Reintentar", color = Color.White) }
            }
        }
    }
}

@Composable
internal fun VideoBackdrop(frame: Bitmap?) {
    frame ?: return
    Image(frame.asImageBitmap(), null, Modifier.fillMaxSize().blur(28.dp), contentScale = ContentScale.Crop)
}
