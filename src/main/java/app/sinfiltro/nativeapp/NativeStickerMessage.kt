/*
 * A sticker message in a conversation row, and its preview. The sticker's protected file is
 * decoded to its SFS1 container, whose image shows in the row; the first time the device shows a
 * sticker (the playback prefs and SinfStickerPlaybackRegistry agree it was never played) its sound
 * plays once through an ExoPlayer, and its end marks the sticker played. A tap opens the preview
 * (NativeMessageStickerPreviewTap), which shows the sticker large and plays its sound again.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.sinfiltro.nativeapp.data.NativeMessageDto
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The sticker's image and, when it is to play, its sound; null while loading or on failure. */
private suspend fun loadStickerParts(context: Context, path: String, withSound: Boolean): Pair<Bitmap, File>? =
    withContext(Dispatchers.IO) {
        runCatching {
            val container = SinfNativeDecoder.decodeToCachedFile(context, path, "sticker").file
            // A sticker made from a picture alone (a library sticker) is its image, without sound.
            val (image, sound) = extractStickerParts(container, context, withSound) ?: (container to File(""))
            decodeStickerBitmap(image)?.let { it to sound }
        }.getOrNull()
    }

@Composable
internal fun NativeStickerMessage(
    msg: NativeMessageDto,
    stickerPlaybackPrefs: SharedPreferences,
    stickerSendPlaybackMessageId: MutableIntState,
    onTap: () -> Unit,
) {
    val context = LocalContext.current
    val path = msg.archivo.orEmpty()
    val playedKey = "sticker_played_$path"
    val parts = remember(path) { mutableStateOf<Pair<Bitmap, File>?>(null) }
    val playSound = remember(path) {
        !stickerPlaybackPrefs.getBoolean(playedKey, false) && SinfStickerPlaybackRegistry.markIfFirst(playedKey)
    }
    LaunchedEffect(path) { parts.value = loadStickerParts(context, path, playSound) }
    val sound = parts.value?.second?.takeIf { playSound && it.isFile }
    DisposableEffect(sound) {
        val player = sound?.let {
            ExoPlayer.Builder(context).build().apply {
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        if (state == Player.STATE_ENDED) NativeStickerPlayedMarker(stickerPlaybackPrefs, playedKey, msg, stickerSendPlaybackMessageId)()
                    }
                })
                setMediaItem(MediaItem.fromUri(Uri.fromFile(it)))
                prepare()
                play()
            }
        }
        player?.let { StickerPlayerDisposable(this, it) } ?: onDispose { }
    }
    val bitmap = parts.value?.first
    if (bitmap != null) Image(bitmap.asImageBitmap(), "Sticker ${msg.id}", Modifier.size(140.dp).clickable(onClick = onTap))
    else Text("Sticker", modifier = Modifier.clickable(onClick = onTap))
}

/** The tapped sticker large, its sound played again. */
@Composable
internal fun NativeStickerPreviewDialog(path: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val parts = remember(path) { mutableStateOf<Pair<Bitmap, File>?>(null) }
    val player = remember(path) { mutableStateOf<MediaPlayer?>(null) }
    LaunchedEffect(path) {
        parts.value = loadStickerParts(context, path, true)
        parts.value?.second?.let { sound ->
            player.value = runCatching { MediaPlayer().apply { setDataSource(sound.path); prepare(); start() } }.getOrNull()
        }
    }
    DisposableEffect(path) { StickerMediaPlayerDisposer(player, this) }
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.background(Color.White).padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            parts.value?.first?.let { Image(it.asImageBitmap(), "Vista previa del sticker", Modifier.size(280.dp)) }
            TextButton(onClick = onDismiss) { Text("Cerrar") }
        }
    }
}
