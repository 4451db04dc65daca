/*
 * The play button of a profile's music or voice note, shown beside the avatar. The first tap
 * fetches the audio (a protected .sin file through the SINF decoder, any other through the
 * session's HTTP client) into the cache folder and plays it from its start second; later taps
 * pause and resume. While music plays with the spectrum allowed, a Visualizer on the player feeds
 * SpectrumCaptureListener, whose levels reach onSpectrum; without the permission a tap also asks
 * for it. A voice note shows its message beside the button. Leaving the screen stops the player.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.ProfileAudioDto
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * The player and its playing and prepared flags are remembered per audio.archivo, so another file
 * gets a new MediaPlayer and starts unprepared, while recompositions for the same file keep the
 * player and its position. A tap either pauses, or launches a coroutine that prepares on the first
 * play and then calls start.
 */
@Composable
internal fun ProfileAudioControl(
    audio: ProfileAudioDto,
    userId: Int,
    isVoice: Boolean,
    onPlayingChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    onSpectrum: (List<Float>) -> Unit = {},
    spectrumEnabled: Boolean = false,
    onRequestSpectrum: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val player = remember(audio.archivo) { MediaPlayer() }
    val playing = remember(audio.archivo) { mutableStateOf(false) }
    // Set only after setDataSource, prepare and seek all succeed, so a failed first play leaves it
    // false and the next tap takes the download path again.
    val prepared = remember(audio.archivo) { AtomicBoolean(false) }
    // Cleared when the control leaves, so a download still running then never starts the player.
    val playbackActive = remember(audio.archivo) { AtomicBoolean(false) }
    // The completion listener and the spectrum listener are installed once per player, so they
    // read these holders to reach the callbacks of the latest composition rather than the first
    // one.
    val latestOnPlayingChange = rememberUpdatedState(onPlayingChange)
    val latestOnSpectrum = rememberUpdatedState(onSpectrum)
    // Keyed only on the player, so the completion listener is set once per player. When playback
    // ends, playing turns false, which also turns capturing false and takes down the visualizer
    // effect below.
    DisposableEffect(player) {
        player.setOnCompletionListener {
            playing.value = false
            latestOnPlayingChange.value(false)
        }
        PlayerDisposable(playbackActive, playing, player)
    }
    // Recomputed on every composition: true only for music, only while playing and only with the
    // spectrum allowed. A voice note, or music playing without the permission, gives false. Each
    // change reruns the effect below.
    val capturing = playing.value && spectrumEnabled && !isVoice
    DisposableEffect(player, capturing) {
        val visualizer = AtomicReference<Visualizer?>()
        if (capturing) {
            // Building a Visualizer can throw on Android (for example without the audio
            // permission). The failure is swallowed and leaves the reference null, so playback
            // goes on without a spectrum.
            visualizer.set(runCatching {
                Visualizer(player.audioSessionId).apply {
                    captureSize = 1024
                    // Only FFT data is asked for (waveform false, fft true), at half the highest
                    // capture rate the device allows.
                    setDataCaptureListener(SpectrumCaptureListener(latestOnSpectrum), Visualizer.getMaxCaptureRate() / 2, false, true)
                    // Enabled last, because a Visualizer accepts a new capture size only while it
                    // is disabled.
                    enabled = true
                }
            }.getOrNull())
        }
        // The reference stays null when capturing is false or creation failed.
        VisualizerDisposable(visualizer)
    }
    // Used in the content description, which gives for example "Pausar música" or "Reproducir nota
    // de voz".
    val what = if (isVoice) "nota de voz" else "música"
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(34.dp)
                .shadow(4.dp, CircleShape)
                .clip(CircleShape)
                .background(Color.White)
                .clickable {
                    // Pausing leaves prepared true, so the next tap skips the download and resumes
                    // from where it stopped.
                    if (playing.value) {
                        player.pause()
                        playing.value = false
                        onPlayingChange(false)
                        return@clickable
                    }
                    // The request runs alongside playback rather than before it. The music starts
                    // at once, and the spectrum appears only once spectrumEnabled turns true in a
                    // later composition.
                    if (!spectrumEnabled && !isVoice) onRequestSpectrum()
                    // Set before the coroutine starts, so that leaving the screen during the
                    // download clears it and the check after the download stops.
                    playbackActive.set(true)
                    scope.launchSafely {
                        try {
                            if (!prepared.get()) {
                                val file = withContext(Dispatchers.IO) { profileAudioFile(context, audio, userId, isVoice) }
                                if (!playbackActive.get()) return@launchSafely
                                player.setDataSource(file.absolutePath)
                                player.prepare()
                                // Start offset from seconds to milliseconds: inicio_segundos 12
                                // seeks to 12000 ms.
                                player.seekTo(audio.inicio_segundos * 1000)
                                prepared.set(true)
                            }
                            // Reached on both paths: after the first prepare it starts at the seek
                            // position, and after a pause it resumes.
                            player.start()
                            playing.value = true
                            onPlayingChange(true)
                        } catch (e: Exception) {
                            Toast.makeText(context, "No se pudo reproducir el audio.", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (playing.value) Icons.Filled.Pause else if (isVoice) Icons.Filled.Mic else Icons.Filled.MusicNote,
                contentDescription = if (playing.value) "Pausar $what" else "Reproducir $what",
                tint = Color.Black,
                modifier = Modifier.size(19.dp),
            )
        }
        // The message bubble is shown only for a voice note with non-blank text. It is capped at
        // 120dp wide and two lines.
        if (isVoice && audio.mensaje.isNotBlank()) {
            Text(
                audio.mensaje,
                color = Color.Black,
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .padding(start = 6.dp)
                    .widthIn(max = 120.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    }
}

/**
 * Runs off the main thread and throws when the audio can't be had. The file is rewritten on each
 * first play, so a changed profile audio is never served stale.
 */
private fun profileAudioFile(context: Context, audio: ProfileAudioDto, userId: Int, isVoice: Boolean): File {
    // Checked on the path before any query, case-insensitively: "a/b.SIN?t=1" is protected, while
    // "a/b.sin.mp3" is fetched over HTTP.
    val bytes = if (audio.archivo.substringBefore('?').endsWith(".sin", true)) {
        SinfNativeDecoder.decodeProfileAudio(context, audio.archivo, userId).bytes
    } else {
        val url = absoluteUrl(audio.archivo) ?: error("Audio sin ruta")
        ApiClient.authenticatedHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code}")
            response.body!!.bytes()
        }
    }
    // The name depends only on the user id and the kind, for example perfil_42_musica. A user's
    // music and voice note use two files, and each first play overwrites that user's file.
    return File(context.cacheDir, "perfil_${userId}_${if (isVoice) "voz" else "musica"}").apply { writeBytes(bytes) }
}
