/*
 * Chat voice notes and audio messages on the device: finding a note's file (the voice cache, a
 * download through the session's client, or the SINF decoder for .sin notes) and its duration,
 * the NativeChatVoicePlayer composables that play, pause and seek it, and the state helpers and
 * the tap entry point (startOrTogglePlayback, with the 3-2-1 countdown of private notes) that the
 * player, its waveform row and its gestures share with the playback engine (runPlaybackNow).
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.sinfiltro.nativeapp.data.ApiClient
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

private fun detectAudioExtension(
    mimeType: String,
    path: String,
    header: ByteArray,
): String {
    val mime = mimeType.lowercase(Locale.ROOT)
    val p = path.substringBefore('?').substringBefore('#').lowercase(Locale.ROOT)
    return when {
        mime.contains("webm") || p.endsWith(".webm") -> "webm"
        mime.contains("ogg") || mime.contains("opus") || p.endsWith(".ogg") || p.endsWith(".opus") -> "ogg"
        mime.contains("wav") || p.endsWith(".wav") -> "wav"
        mime.contains("aac") || p.endsWith(".aac") -> "aac"
        mime.contains("flac") || p.endsWith(".flac") -> "flac"
        mime.contains("mp4") || mime.contains("m4a") || p.endsWith(".m4a") || p.endsWith(".mp4") -> "m4a"
        mime.contains("mpeg") || mime.contains("mp3") || p.endsWith(".mp3") -> "mp3"
        header.size >= 4 && header[0] == 0x1A.toByte() && header[1] == 0x45.toByte() && header[2] == 0xDF.toByte() && header[3] == 0xA3.toByte() -> "webm"
        header.size >= 4 && header[0] == 0x4F.toByte() && header[1] == 0x67.toByte() && header[2] == 0x67.toByte() -> "ogg"
        header.size >= 4 && header[0] == 0x52.toByte() && header[1] == 0x49.toByte() && header[2] == 0x46.toByte() -> "wav"
        header.size >= 4 && header[0] == 0x66.toByte() && header[1] == 0x4C.toByte() && header[2] == 0x61.toByte() -> "flac"
        header.size >= 8 && header[4] == 0x66.toByte() && header[5] == 0x74.toByte() && header[6] == 0x79.toByte() -> "m4a"
        else -> "mp3"
    }
}

internal fun voiceCacheFileFor(context: Context, path: String, groupId: Int, messageId: Int): File? {
    val clean = path.substringBefore('?').substringBefore('#')
    if (clean.endsWith(".sin", ignoreCase = true)) {
        val kind = if (groupId > 0) "grupo" else "chat"
        return SinfNativeDecoder.findCachedMediaFile(context, path, kind, groupId, messageId)?.file
    }
    val cacheDir = File(context.cacheDir, "sf_voice_cache")
    if (!cacheDir.isDirectory) return null
    val digest = MessageDigest.getInstance("SHA-256")
        .digest("$groupId|$messageId|${path.trim()}".toByteArray(Charsets.UTF_8))
    val shortHash = digest.joinToString("") { "%02x".format(it) }
    return cacheDir.listFiles()?.firstOrNull { f ->
        f.isFile && f.nameWithoutExtension == shortHash && f.length() > 0L
    }?.also { it.setLastModified(System.currentTimeMillis()) }
}

/**
 * Resuelve el audio de una nota de voz: usa caché si existe; si no, descarga y guarda.
 * Para voz .sin difiere a SinFiltroMediaLoadCoordinator.
 */
internal suspend fun resolveOrDownloadVoiceFile(
    context: Context,
    path: String,
    groupId: Int,
    messageId: Int,
): File {
    voiceCacheFileFor(context, path, groupId, messageId)?.let { return it }

    val cleanPath = path.substringBefore('?').substringBefore('#')
    if (cleanPath.endsWith(".sin", ignoreCase = true)) {
        val kind = if (groupId > 0) "grupo" else "chat"
        val resolved = SinFiltroMediaLoadCoordinator.decodeToCachedFile(
            context,
            path,
            kind,
            groupId,
            messageId,
        )
        if (resolved.type != "AUDIO") {
            throw IllegalStateException("El archivo SINF es ${resolved.type}, no audio.")
        }
        return resolved.file
    }

    val urlTrim = path.trim()
    val url = when {
        urlTrim.startsWith("http://", ignoreCase = true) ||
            urlTrim.startsWith("https://", ignoreCase = true) -> urlTrim
        else -> URL(URL("https://app.example/"), if (urlTrim.startsWith("/")) urlTrim else "/$urlTrim").toString()
    }

    val request = Request.Builder()
        .url(url)
        .get()
        .build()

    return ApiClient.authenticatedHttpClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            throw IllegalStateException("No se pudo descargar el audio (${response.code}).")
        }
        val mimeType = response.header("Content-Type").orEmpty()
        val bytes = response.body?.bytes() ?: throw IllegalStateException("Audio vacío.")
        if (bytes.isEmpty()) throw IllegalStateException("La nota de voz está vacía.")

        val ext = detectAudioExtension(mimeType, cleanPath, bytes.take(12).toByteArray())
        val cacheDir = File(context.cacheDir, "sf_voice_cache").apply { mkdirs() }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$groupId|$messageId|$urlTrim".toByteArray(Charsets.UTF_8))
        val shortHash = digest.joinToString("") { "%02x".format(it) }
        val output = File(cacheDir, "$shortHash.$ext")
        val tmp = File(cacheDir, "$shortHash.${System.nanoTime()}.tmp")
        FileOutputStream(tmp).use { it.write(bytes) }
        if (!tmp.renameTo(output)) {
            tmp.copyTo(output, overwrite = true)
            tmp.delete()
        }
        output
    }
}

internal fun probeAudioDurationMs(file: File): Long =
    runCatching {
        MediaMetadataRetriever().run {
            try {
                setDataSource(file.absolutePath)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            } finally {
                release()
            }
        }
    }.getOrDefault(0L)

/*
 * Renders a chat audio message as a play button beside a seekable progress display: a thin track
 * when a music title is given, otherwise a 42-bar waveform. Playback state lives in Compose state
 * keyed by path, group and message id, so showing a different message starts from fresh state.
 * Several effects run side by side: one finds the local file and reads its duration on the IO
 * dispatcher, one polls the player position while playing and prepared, one animates the waveform,
 * one listens to the proximity sensor for private voice notes and one follows it (earpiece at the
 * ear, pause away from it). Taps and drags on the music track turn an x position into a 0..1
 * fraction for seekToFraction; the waveform is NativeChatVoicePlayerRowContent; the button calls
 * startOrTogglePlayback. Leaving composition releases the player.
 */
@Composable
fun NativeChatVoicePlayer(
    path: String,
    tint: Color,
    groupId: Int = 0,
    messageId: Int = 0,
    isMine: Boolean = false,
    darkMode: Boolean = false,
    privateVoice: Boolean = false,
    preDecodedFile: File? = null,
    autoPlay: Boolean = false,
    singlePlayback: Boolean = false,
    onEnded: (() -> Unit)? = null,
    auroraMessageStyle: Boolean = true,
    musicTitle: String? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Looked up once per context and reused by the proximity effect below, so recompositions do
    // not query the system service again.
    val sensorManager = remember(context) {
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }
    // Null on devices without a proximity sensor; the effect below then skips registration and
    // keeps proximityNear false.
    val proximitySensor: Sensor? = remember(sensorManager) {
        sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    }
    // Keyed on privateVoice as well as the message identity, so switching a message between
    // private and normal starts from "not near".
    val proximityNearState = remember(groupId, path, messageId, privateVoice) { mutableStateOf(false) }
    val proximityNear by proximityNearState
    // Registers a listener only while privateVoice is on and a sensor exists; the effect restarts
    // when either changes, and each run unregisters its own listener on dispose.
    DisposableEffect(privateVoice, sensorManager, proximitySensor) {
        createProximityEffect(privateVoice, proximitySensor, sensorManager, proximityNearState, this)
    }
    // Identity of this player instance, used to tell it apart from other voice players.
    val playerToken = remember(path, groupId, messageId) { Any() }
    // Starts from preDecodedFile and is also keyed on it, so passing a new pre-decoded file
    // replaces the value before the lookup effect runs.
    val resolvedFileState = remember(path, groupId, messageId, preDecodedFile) { mutableStateOf(preDecodedFile) }
    var resolvedFile by resolvedFileState
    // The remaining playback flags share the same three keys, so they always reset together; a
    // partial reset would leave, for example, progress from one message drawn over another.
    val loadingState = remember(path, groupId, messageId) { mutableStateOf(false) }
    var loading by loadingState
    val exoPlayerState = remember(path, groupId, messageId) { mutableStateOf<ExoPlayer?>(null) }
    var exoPlayer by exoPlayerState
    val preparedState = remember(path, groupId, messageId) { mutableStateOf(false) }
    var prepared by preparedState
    val playingState = remember(path, groupId, messageId) { mutableStateOf(false) }
    var playing by playingState
    val failedState = remember(path, groupId, messageId) { mutableStateOf(false) }
    var failed by failedState
    val durationMsState = remember(path, groupId, messageId) { mutableLongStateOf(0L) }
    var durationMs by durationMsState
    val positionMsState = remember(path, groupId, messageId) { mutableLongStateOf(0L) }
    var positionMs by positionMsState
    val progressState = remember(path, groupId, messageId) { mutableFloatStateOf(0f) }
    var progress by progressState
    // Read by canToggle: once set in single-playback mode, the button is disabled.
    val endedNotifiedState = remember(path, groupId, messageId) { mutableStateOf(false) }
    var endedNotified by endedNotifiedState
    // A positive value replaces the button icon with the number and keeps the button clickable
    // while loading.
    val countdownSecState = remember(path, groupId, messageId) { mutableStateOf(0) }
    var countdownSec by countdownSecState
    val countdownJobState = remember(path, groupId, messageId) { mutableStateOf<Job?>(null) }
    var countdownJob by countdownJobState
    val endedCallback: () -> Unit = { onEnded?.invoke() }
    // The button's tap: the shared entry point, with this player's state holders.
    fun startOrTogglePlayback() = togglePlayback(
        singlePlayback, playerToken, privateVoice, true, path, groupId, messageId, loadingState, exoPlayerState,
        playingState, scope, preparedState, failedState, durationMsState, progressState, positionMsState,
        endedNotifiedState, countdownSecState, countdownJobState, resolvedFileState, context, playerToken, endedCallback,
    )
    // Pseudo-random waveform derived from the path and message id, then smoothed with its neighbours.
    val bars = remember(path, messageId) {
        val count = 42
        // The remainder after dividing by 11 picks one of eleven phase offsets from 0 to 2.9 in
        // steps of 0.29, so different messages get differently shaped but repeatable waveforms.
        val seed = abs(path.hashCode() + messageId) % 11 * 0.29
        val raw = List(count) { i ->
            val t = i.toDouble() / (count - 1).coerceAtLeast(1)
            // The sine envelope runs from 0.62 at both ends to 1.0 in the middle (t = 0.5), so
            // bars grow taller towards the centre; coerceAtLeast(1) above keeps the divisor
            // non-zero.
            val envelope = sin(PI * t) * 0.38 + 0.62
            val wave = sin(i * 0.42 + seed) * 0.24 + 0.52 + cos(i * 0.19 - 0.7 * seed) * 0.14 +
                sin(i * 0.87 + 1.3 * seed) * 0.1
            (wave * envelope).coerceIn(0.2, 0.96).toFloat()
        }
        // A 0.22/0.56/0.22 weighted average of each bar and its neighbours; the weights add up to
        // 1, so the level is kept and only sharp jumps are softened. At the ends the edge bar
        // stands in for its missing neighbour.
        List(count) { i ->
            val prev = raw[(i - 1).coerceAtLeast(0)]
            val cur = raw[i]
            val next = raw[(i + 1).coerceAtMost(count - 1)]
            (0.22f * prev + 0.56f * cur + 0.22f * next).coerceIn(0.22f, 0.96f)
        }
    }
    // Phase for the pulse animation of the bars; it only grows while playing and is reset to 0
    // when playback stops.
    val wavePulsePhaseState = remember(path, messageId) { mutableFloatStateOf(0f) }
    var wavePulsePhase by wavePulsePhaseState
    // Restarts on every change of playing; the false branch resets the phase so bars go back to
    // their resting height.
    LaunchedEffect(playing) {
        if (!playing) {
            wavePulsePhase = 0f
            return@LaunchedEffect
        }
        // Adding 0.28 every 90 ms makes one full sine cycle (2π / 0.28 ≈ 22.4 steps) take about
        // two seconds.
        while (playing) {
            wavePulsePhase += 0.28f
            delay(90L)
        }
    }
    // A pre-decoded file is used only if it exists as a file and is non-empty; otherwise
    // the voice cache is looked up on the IO dispatcher. A null result leaves resolvedFile
    // unchanged.
    LaunchedEffect(path, groupId, messageId, preDecodedFile) {
        val local = preDecodedFile?.takeIf { it.isFile && it.length() > 0L }
            ?: withContext(Dispatchers.IO) { resolveLocalVoiceFile(context, path, groupId, messageId) }
            ?: return@LaunchedEffect
        resolvedFile = local
        // A duration already known, for example from the polling loop, is not overwritten by
        // reading the file again.
        if (durationMs > 0L) return@LaunchedEffect
        val d = withContext(Dispatchers.IO) { measureDuration(local) }
        // Non-positive results are ignored, so a failed read keeps durationMs at 0 and the timer
        // shows 0:00.
        if (d > 0L) durationMs = d
    }
    // A private note playing through the earpiece follows the proximity sensor: held to the ear it
    // keeps the earpiece route; taken away from the ear it pauses, so it is not heard aloud. With no
    // sensor there is nothing to follow.
    LaunchedEffect(privateVoice, proximityNear, playing, exoPlayer) {
        val player = exoPlayer
        if (!privateVoice || !playing || player == null || proximitySensor == null) return@LaunchedEffect
        if (proximityNear) {
            activatePrivateVoiceRoute(true, context)
        } else {
            runCatching { player.pause() }
            NativePrivateVoiceAudioRoute.deactivate()
            playing = false
        }
    }
    // Fires once per change of autoPlay or message identity while autoPlay is true, not on each
    // recomposition.
    LaunchedEffect(autoPlay, path, groupId, messageId) {
        if (autoPlay) {
            startOrTogglePlayback()
        }
    }
    // Keyed on playerToken, so it disposes when this message identity leaves composition or
    // changes, and the cleanup below then applies to the old instance.
    DisposableEffect(playerToken) {
        NativeChatVoicePlayerDisposable(
            playerToken, privateVoice, this, countdownJobState, countdownSecState, exoPlayerState, playingState,
        )
    }
    // Restarts whenever playing, prepared or the player instance changes, so a new player is never
    // polled through a stale reference.
    LaunchedEffect(playing, prepared, exoPlayer) {
        val player = exoPlayer ?: return@LaunchedEffect
        // Reads the state on each pass, so the loop ends within one 75 ms delay after playback
        // stops.
        while (playing && prepared) {
            // runCatching keeps one failed read of the player from ending the loop; delay stays
            // outside it so cancellation still works.
            runCatching {
                val duration = player.duration
                // C.TIME_UNSET means the player does not know the duration yet, so the earlier
                // value from the file stays in place.
                if (duration != C.TIME_UNSET && duration > 0L) durationMs = duration
                positionMs = player.currentPosition.coerceAtLeast(0L)
                if (durationMs > 0L) {
                    // For example 4500 ms of an 18000 ms note gives 0.25; clamping stops a
                    // position past the end from overfilling the bar.
                    progress = (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
                }
            }
            delay(75L)
        }
    }
    // A white tint is treated like dark mode, so light-on-dark colours are chosen even when
    // darkMode is false.
    val useDarkColors = darkMode || tint == Color.White
    // Applies to received messages in one-to-one chats (groupId 0) in light mode; these get a dark
    // button with a white icon, and all others a white button with a dark icon.
    val isPrivateReceivedLight = !useDarkColors && groupId == 0 && !isMine
    val buttonBg = if (isPrivateReceivedLight) Color(0xFF171717) else Color.White
    val buttonFg = if (isPrivateReceivedLight) Color.White else Color(0xFF111111)
    val wavePlayedColor = if (useDarkColors) Color.White else Color(0xFF222222)
    val waveUnplayedColor = if (useDarkColors) Color.White.copy(alpha = 0.34f) else Color(0xFF7D828C).copy(alpha = 0.52f)
    val timerColor = if (useDarkColors) Color.White.copy(alpha = 0.76f) else Color(0xFF171717).copy(alpha = 0.68f)
    val auroraTransition = rememberInfiniteTransition(label = "chat-audio-aurora")
    // Runs from 0 to 1 every 6.2 seconds and jumps back to 0, driving the moving gradient.
    val auroraShift by auroraTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 6200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "aurora-gradient-shift"
    )
    val auroraColors = listOf(
        Color(0xFF38F5C5),
        Color(0xFF18C9E8),
        Color(0xFF477CFF),
        Color(0xFF9B63FF),
        Color(0xFFED72D2),
        Color(0xFF45E8B5)
    )
    // The gradient line slides right as auroraShift grows: its start x goes from -180 to 80 px and
    // its end x from 360 to 620 px.
    val auroraBrush = Brush.linearGradient(
        colors = auroraColors,
        start = Offset(auroraShift * 260f - 180f, 0f),
        end = Offset(auroraShift * 260f + 360f, 220f)
    )
    val audioPanel = Color.Transparent
    // Incoming messages in aurora style are laid out right to left, so the button sits on the
    // opposite side from outgoing ones.
    val mirrorIncoming = auroraMessageStyle && !isMine
    // A non-blank music title switches to the compact music layout; null or blank titles use the
    // voice-note layout.
    if (!musicTitle.isNullOrBlank()) {
        Column(
            modifier = Modifier
                .widthIn(min = 216.dp, max = 264.dp)
                .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                musicTitle,
                color = tint,
                fontSize = 9.5.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(
                    imageVector = Icons.Filled.MusicNote,
                    contentDescription = "Música MP3",
                    tint = if (darkMode) Color(0xFFB9C4FF) else Color(0xFF6656C8),
                    modifier = Modifier.size(21.dp)
                )
                Canvas(
                    modifier = Modifier
                        .weight(1f)
                        .height(22.dp)
                        // The track is drawn left to right, so the gestures read it unmirrored.
                        .pointerInput(prepared, durationMs, failed, singlePlayback, endedNotified) {
                            detectVoiceTapGestures(
                                singlePlayback, false, exoPlayerState, preparedState, failedState, durationMsState, privateVoice, scope,
                                endedNotifiedState, countdownSecState, countdownJobState, playerToken, playingState, context,
                                progressState, positionMsState, loadingState, resolvedFileState, path, groupId, messageId,
                                endedCallback,
                            )
                        }
                        .pointerInput(prepared, durationMs, failed, singlePlayback, endedNotified) {
                            detectVoiceDragGestures(
                                singlePlayback, false, exoPlayerState, preparedState, failedState, durationMsState, privateVoice, scope,
                                endedNotifiedState, countdownSecState, countdownJobState, playerToken, playingState, context,
                                progressState, positionMsState, loadingState, resolvedFileState, path, groupId, messageId,
                                endedCallback,
                            )
                        }
                ) {
                    val trackHeight = 3.dp.toPx()
                    // Centres the 3 dp track vertically within the 22 dp canvas.
                    val top = (size.height - trackHeight) / 2f
                    val corner = CornerRadius(trackHeight / 2f, trackHeight / 2f)
                    drawRoundRect(
                        color = if (darkMode) Color.White.copy(alpha = 0.24f) else Color.Black.copy(alpha = 0.14f),
                        topLeft = Offset(0f, top),
                        size = Size(size.width, trackHeight),
                        cornerRadius = corner
                    )
                    // Drawn over the background track, from the left edge to progress times the
                    // width.
                    drawRoundRect(
                        color = if (darkMode) Color(0xFFB9C4FF) else Color(0xFF6656C8),
                        topLeft = Offset(0f, top),
                        size = Size(size.width * progress, trackHeight),
                        cornerRadius = corner
                    )
                }
                // Clickable when not loading, or during a countdown, and, in single-playback mode,
                // only until the end has been reported.
                val canToggle = (!loading || countdownSec > 0) && (!singlePlayback || !endedNotified)
                Box(
                    modifier = Modifier
                        .size(31.dp)
                        .clip(CircleShape)
                        .background(buttonBg)
                        .clickable(enabled = canToggle) { startOrTogglePlayback() },
                    contentAlignment = Alignment.Center
                ) {
                    // Order matters: loading wins over failure, and failure shows a retry icon
                    // that still calls startOrTogglePlayback.
                    when {
                        loading -> CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = buttonFg,
                            strokeWidth = 2.dp
                        )
                        failed -> Icon(
                            imageVector = Icons.Filled.Refresh,
                            contentDescription = "Reintentar música",
                            tint = buttonFg,
                            modifier = Modifier.size(17.dp)
                        )
                        else -> Icon(
                            imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (playing) "Pausar música" else "Reproducir música",
                            tint = buttonFg,
                            modifier = Modifier.size(19.dp)
                        )
                    }
                }
            }
        }
    } else {
        // In right-to-left mode the Row puts its children in reverse order, which moves the button
        // to the right for incoming aurora messages.
        CompositionLocalProvider(
            LocalLayoutDirection provides if (mirrorIncoming) LayoutDirection.Rtl else LayoutDirection.Ltr
        ) {
            Row(
                modifier = Modifier
                    .widthIn(min = 216.dp, max = 264.dp)
                    .then(
                        if (auroraMessageStyle) {
                            // A 50 dp corner is more than half the row height, so the start side
                            // becomes fully round; the start side follows layout direction, so
                            // mirrored rows round the right side.
                            Modifier
                                .clip(
                                    RoundedCornerShape(
                                        topStart = 50.dp,
                                        topEnd = 25.dp,
                                        bottomEnd = 25.dp,
                                        bottomStart = 50.dp
                                    )
                                )
                                .background(audioPanel)
                                .padding(horizontal = 10.dp, vertical = 8.dp)
                        } else {
                            Modifier.padding(horizontal = 2.dp, vertical = 2.dp)
                        }
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Same rule as in the music layout; the voice layout also shows the countdown
                // number while it is active.
                val canToggle = (!loading || countdownSec > 0) && (!singlePlayback || !endedNotified)
                Box(
                    modifier = Modifier
                        .size(if (auroraMessageStyle) 42.dp else 32.dp)
                        .then(
                            if (auroraMessageStyle) {
                                Modifier
                            } else {
                                Modifier
                                    .clip(CircleShape)
                                    .background(buttonBg)
                                    .then(
                                        if (!useDarkColors && !isPrivateReceivedLight) {
                                            Modifier.border(0.7.dp, Color(0x1F000000), CircleShape)
                                        } else {
                                            Modifier
                                        }
                                    )
                            }
                        )
                        .clickable(enabled = canToggle) { startOrTogglePlayback() },
                    contentAlignment = Alignment.Center
                ) {
                    if (auroraMessageStyle) {
                        // Draws the gradient ring behind the inner button; the inner Box below is
                        // drawn on top of it.
                        Canvas(modifier = Modifier.size(42.dp)) {
                            val ringCenter = Offset(size.width / 2f, size.height / 2f)
                            // Pulling the radius in by half the 5 dp stroke keeps the ring inside
                            // the 42 dp canvas: radius 18.5 dp, ring from 16 to 21 dp.
                            val radius = size.minDimension / 2f - 2.5.dp.toPx()
                            drawCircle(
                                brush = auroraBrush,
                                radius = radius,
                                center = ringCenter,
                                style = Stroke(width = 5.dp.toPx())
                            )
                            drawCircle(
                                color = Color.White.copy(alpha = if (playing) 0.12f else 0.06f),
                                radius = radius - 4.dp.toPx(),
                                center = ringCenter
                            )
                        }
                    }
                    // In aurora style this 33 dp disc is the visible button; otherwise the outer
                    // Box already carries the background and this Box only centres the icon.
                    Box(
                        modifier = if (auroraMessageStyle) {
                            Modifier
                                .size(33.dp)
                                .clip(CircleShape)
                                .background(buttonBg)
                        } else {
                            Modifier
                        },
                        contentAlignment = Alignment.Center
                    ) {
                        // The countdown takes priority over loading, loading over failure, and
                        // failure over the play/pause icon.
                        when {
                            countdownSec > 0 -> Text(
                                countdownSec.toString(),
                                color = buttonFg,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                            loading -> CircularProgressIndicator(
                                modifier = Modifier.size(15.dp),
                                color = buttonFg,
                                strokeWidth = 2.dp
                            )
                            failed -> Icon(
                                imageVector = Icons.Filled.Refresh,
                                contentDescription = "Reintentar audio",
                                tint = buttonFg,
                                modifier = Modifier.size(17.dp)
                            )
                            else -> Icon(
                                imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                contentDescription = if (playing) "Pausar nota de voz" else "Reproducir nota de voz",
                                tint = buttonFg,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }
                }
                // Forced back to left to right so the waveform always fills from the left and tap
                // x positions map to the same fraction in mirrored rows.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    NativeChatVoicePlayerRowContent(
                        this@Row, privateVoice, singlePlayback, exoPlayerState, preparedState, failedState, durationMsState,
                        endedNotifiedState, countdownSecState, countdownJobState, playingState, context, progressState,
                        positionMsState, playerToken, loadingState, scope, resolvedFileState, path, groupId, messageId,
                        endedCallback, mirrorIncoming, bars, wavePulsePhaseState, auroraMessageStyle, auroraBrush,
                        wavePlayedColor, waveUnplayedColor, darkMode, timerColor,
                    )()
                }
            }
        }
    }
}

/*
 * Holds the state and tap handling for a chat voice message player. Each piece of player state
 * lives in a Compose state object owned by the caller and is read and written through small get
 * and set helpers. createProximityEffect supplies a DisposableEffect body that tracks the
 * proximity sensor while private voice is on. startOrTogglePlayback is the tap entry point: it
 * ignores taps after a single-play message has ended and cancels a running countdown. Otherwise it
 * starts a three second countdown for private voice, or hands off to runPlaybackNow at once.
 */
private fun getProximityNear(proximityNear: MutableState<Boolean>) = proximityNear.value

internal fun setProximityNear(proximityNear: MutableState<Boolean>, value: Boolean) {
    proximityNear.value = value
}

private fun createProximityEffect(
    privateVoice: Boolean,
    proximitySensor: Sensor?,
    sensorManager: SensorManager,
    proximityNear: MutableState<Boolean>,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult {
    // With private voice off or no sensor, the flag is forced to false so an earlier near reading
    // does not linger, and the dispose block has nothing to release.
    if (!privateVoice || proximitySensor == null) {
        setProximityNear(proximityNear, false)
        return NativeChatNoOpDisposable()
    }
    // Near means the reported distance is below the sensor's maximum range (less a small margin).
    val listener = ProximitySensorListener(proximitySensor, proximityNear)
    sensorManager.registerListener(listener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)
    // Unregistering on dispose stops sensor updates once the effect leaves composition or its keys
    // change.
    return NativeChatSensorDisposable(sensorManager, listener)
}

private fun getResolvedFile(resolvedFile: MutableState<File?>) = resolvedFile.value

private fun setResolvedFile(resolvedFile: MutableState<File?>, file: File?) {
    resolvedFile.value = file
}

private fun getLoading(loading: MutableState<Boolean>) = loading.value

internal fun setLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

internal fun getExoPlayer(exoPlayer: MutableState<ExoPlayer?>) = exoPlayer.value

internal fun setExoPlayer(exoPlayer: MutableState<ExoPlayer?>, player: ExoPlayer?) {
    exoPlayer.value = player
}

internal fun getPrepared(prepared: MutableState<Boolean>) = prepared.value

internal fun setPrepared(prepared: MutableState<Boolean>, value: Boolean) {
    prepared.value = value
}

internal fun getPlaying(playing: MutableState<Boolean>) = playing.value

internal fun setPlaying(playing: MutableState<Boolean>, value: Boolean) {
    playing.value = value
}

internal fun getFailed(failed: MutableState<Boolean>) = failed.value

internal fun setFailed(failed: MutableState<Boolean>, value: Boolean) {
    failed.value = value
}

internal fun getDurationMs(durationMs: MutableLongState) = durationMs.longValue

internal fun setDurationMs(durationMs: MutableLongState, value: Long) {
    durationMs.longValue = value
}

internal fun getPositionMs(positionMs: MutableLongState) = positionMs.longValue

internal fun setPositionMs(positionMs: MutableLongState, value: Long) {
    positionMs.longValue = value
}

internal fun getProgress(progress: MutableFloatState) = progress.floatValue

internal fun setProgress(progress: MutableFloatState, value: Float) {
    progress.floatValue = value
}

internal fun getEndedNotified(endedNotified: MutableState<Boolean>) = endedNotified.value

internal fun setEndedNotified(endedNotified: MutableState<Boolean>, value: Boolean) {
    endedNotified.value = value
}

internal fun getCountdownSec(countdownSec: MutableState<Int>) = countdownSec.value

private fun setCountdownSec(countdownSec: MutableState<Int>, value: Int) {
    countdownSec.value = value
}

private fun getCountdownJob(countdownJob: MutableState<Job?>) = countdownJob.value

private fun setCountdownJob(countdownJob: MutableState<Job?>, job: Job?) {
    countdownJob.value = job
}

internal fun getWavePulsePhase(wavePulsePhase: MutableFloatState) = wavePulsePhase.floatValue

private fun setWavePulsePhase(wavePulsePhase: MutableFloatState, value: Float) {
    wavePulsePhase.floatValue = value
}

/**
 * startOrTogglePlayback treats countdownSec above zero as a running countdown, so zeroing it here,
 * along with cancelling and clearing the job, is what marks the countdown as over.
 */
internal fun cancelCountdown(countdownJob: MutableState<Job?>, countdownSec: MutableState<Int>) {
    getCountdownJob(countdownJob)?.cancel()
    setCountdownJob(countdownJob, null)
    setCountdownSec(countdownSec, 0)
}

internal fun privateVoiceCanPlay(): Boolean = true

/**
 * When private voice is off, this returns true without touching the audio route. Otherwise it
 * returns whatever NativePrivateVoiceAudioRoute.activate reports.
 */
internal fun activatePrivateVoiceRoute(privateVoice: Boolean, context: android.content.Context): Boolean {
    return if (!privateVoice) true else NativePrivateVoiceAudioRoute.activate(context)
}

private fun startOrTogglePlayback(
    singlePlayback: Boolean,
    privateVoice: Boolean,
    scope: CoroutineScope,
    endedNotified: MutableState<Boolean>,
    countdownSec: MutableState<Int>,
    countdownJob: MutableState<Job?>,
    exoPlayer: MutableState<ExoPlayer?>,
    prepared: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    playerToken: Any?,
    playing: MutableState<Boolean>,
    context: android.content.Context,
    durationMs: MutableLongState,
    progress: MutableFloatState,
    positionMs: MutableLongState,
    loading: MutableState<Boolean>,
    resolvedFile: MutableState<File?>,
    path: String,
    groupId: Int,
    messageId: Int,
    onEnded: () -> Unit,
    seekFractionAfterLoad: Float? = null,
) {
    // Once a single-playback message has reported its end, every later tap does nothing, so the
    // message cannot be replayed.
    if (singlePlayback && getEndedNotified(endedNotified)) return
    // A tap during the countdown cancels it.
    if (getCountdownSec(countdownSec) > 0) {
        cancelCountdown(countdownJob, countdownSec)
        return
    }
    val currentPlayer = getExoPlayer(exoPlayer)
    // This counts as playing only with a prepared, non-failed player that is actively playing. Any
    // tap that carries a seek fraction counts as not playing, so a private voice seek also goes
    // through the countdown.
    val isCurrentlyPlaying = currentPlayer != null &&
        getPrepared(prepared) &&
        !getFailed(failed) &&
        currentPlayer.isPlaying &&
        seekFractionAfterLoad == null
    // Private voice messages start only after a three second countdown.
    if (privateVoice && !isCurrentlyPlaying) {
        // Any earlier job is cancelled before a new one is stored, so only one countdown ever
        // drives countdownSec.
        getCountdownJob(countdownJob)?.cancel()
        setCountdownJob(countdownJob, scope.launchSafely {
            // Starting at 3, the loop shows 3, 2 and 1 for one second each, giving about three
            // seconds before playback.
            var sec = 3
            while (sec >= 1) {
                setCountdownSec(countdownSec, sec)
                delay(1000)
                sec--
            }
            // The seconds are zeroed before playback starts, so a tap during playback is not
            // mistaken for cancelling a countdown.
            setCountdownSec(countdownSec, 0)
            setCountdownJob(countdownJob, null)
            // This call runs inside the countdown coroutine. If cancelCountdown cancels the job
            // during a delay, the cancellation ends the coroutine before this line and playback
            // never starts.
            runPlaybackNow(
                scope = scope,
                exoPlayer = exoPlayer,
                prepared = prepared,
                failed = failed,
                privateVoice = privateVoice,
                playerToken = playerToken,
                playing = playing,
                context = context,
                durationMs = durationMs,
                progress = progress,
                positionMs = positionMs,
                loading = loading,
                resolvedFile = resolvedFile,
                path = path,
                chatId = groupId,
                messageId = messageId,
                endedNotified = endedNotified,
                onEnded = onEnded,
                seekFraction = seekFractionAfterLoad,
            )
        })
        // Returning here keeps runPlaybackNow from also running straight away; the coroutine above
        // calls it after the countdown.
        return
    }
    // Non-private messages, and taps on a private message that is already playing, reach
    // runPlaybackNow with no countdown, so pausing is never delayed.
    runPlaybackNow(
        scope = scope,
        exoPlayer = exoPlayer,
        prepared = prepared,
        failed = failed,
        privateVoice = privateVoice,
        playerToken = playerToken,
        playing = playing,
        context = context,
        durationMs = durationMs,
        progress = progress,
        positionMs = positionMs,
        loading = loading,
        resolvedFile = resolvedFile,
        path = path,
        chatId = groupId,
        messageId = messageId,
        endedNotified = endedNotified,
        onEnded = onEnded,
        seekFraction = seekFractionAfterLoad,
    )
}

/**
 * The tap entry point under the name the waveform row calls it by: startOrTogglePlayback with the
 * row's state holders. The row hands in its token twice, as it holds it and checked non-null.
 */
internal fun togglePlayback(
    singlePlayback: Boolean,
    playerToken: Any?,
    privateVoice: Boolean,
    fromTap: Boolean,
    path: String,
    groupId: Int,
    messageId: Int,
    loading: MutableState<Boolean>,
    exoPlayer: MutableState<ExoPlayer?>,
    playing: MutableState<Boolean>,
    scope: CoroutineScope,
    prepared: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    durationMs: MutableLongState,
    progress: MutableFloatState,
    positionMs: MutableLongState,
    endedNotified: MutableState<Boolean>,
    countdownSec: MutableState<Int>,
    countdownJob: MutableState<Job?>,
    resolvedFile: MutableState<File?>,
    context: Context,
    checkedPlayerToken: Any,
    onEnded: () -> Unit,
) = startOrTogglePlayback(
    singlePlayback, privateVoice, scope, endedNotified, countdownSec, countdownJob, exoPlayer, prepared, failed,
    checkedPlayerToken, playing, context, durationMs, progress, positionMs, loading, resolvedFile, path, groupId,
    messageId, onEnded,
)

/**
 * A tap or drag on a note's track at fraction (0 = start, 1 = end): a loaded note jumps there and
 * plays; one not loaded yet loads first and then jumps (a private one after its countdown). A
 * single-playback note can't be sought.
 */
internal fun seekToFraction(
    singlePlayback: Boolean,
    exoPlayer: MutableState<ExoPlayer?>,
    prepared: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    durationMs: MutableLongState,
    privateVoice: Boolean,
    scope: CoroutineScope,
    endedNotified: MutableState<Boolean>,
    countdownSec: MutableState<Int>,
    countdownJob: MutableState<Job?>,
    playerToken: Any,
    playing: MutableState<Boolean>,
    context: Context,
    progress: MutableFloatState,
    positionMs: MutableLongState,
    loading: MutableState<Boolean>,
    resolvedFile: MutableState<File?>,
    path: String,
    groupId: Int,
    messageId: Int,
    onEnded: () -> Unit,
    fraction: Float,
) {
    if (singlePlayback) return
    startOrTogglePlayback(
        singlePlayback, privateVoice, scope, endedNotified, countdownSec, countdownJob, exoPlayer, prepared, failed,
        playerToken, playing, context, durationMs, progress, positionMs, loading, resolvedFile, path, groupId,
        messageId, onEnded, fraction.coerceIn(0f, 1f),
    )
}

/*
 * Shows a chat voice note as a pill with a play/pause button, a seekable progress track, elapsed
 * and total time labels and a playback-speed chip, backed by a Media3 ExoPlayer. The audio file
 * comes from the view model. ensureFile tries the already-resolved file first, then fetches one on
 * the IO dispatcher, and a LaunchedEffect builds and prepares the player once the file exists.
 * Nearly all playback state is Compose state keyed on path, so a new path starts fresh, and
 * releasePlayer tears the player down when the path changes or the composable leaves. Player
 * listener callbacks, a 200 ms polling loop and gesture handlers all write the same playing,
 * progress and duration fields that the UI reads.
 */
/**
 * mine selects the sender styling, singlePlayback turns seeking off, custom adds a delete button,
 * and onEnded fires once per playback run rather than once per STATE_ENDED callback.
 */
@Composable
internal fun NativeChatVoicePlayer(
    path: String,
    mine: Boolean,
    custom: Boolean = false,
    groupId: Int,
    messageId: Int,
    vm: NativeAppViewModel? = null,
    singlePlayback: Boolean = false,
    privateVoice: Boolean = false,
    onConsumed: () -> Unit = {},
    onEnded: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the view model's already-resolved file and is null when vm is null; it is
    // re-remembered whenever path or vm changes.
    var resolvedFile by remember(path, vm) { mutableStateOf(vm?.resolvedHelperFile(path)) }
    var loading by remember(path, vm, context) { mutableStateOf(false) }
    var failed by remember(path, vm) { mutableStateOf(false) }
    // These are keyed on path only, so a new path drops the old player reference; the
    // DisposableEffect below has already released that player by then.
    var exoPlayer by remember(path) { mutableStateOf<ExoPlayer?>(null) }
    var playing by remember(path) { mutableStateOf(false) }
    var prepared by remember(path) { mutableStateOf(false) }
    var durationMs by remember(path) { mutableLongStateOf(0L) }
    var positionMs by remember(path) { mutableLongStateOf(0L) }
    var progress by remember(path) { mutableFloatStateOf(0f) }
    var playbackSpeed by remember(path) { mutableFloatStateOf(1f) }
    // Held as a plain MutableState so the listener created with the player reads and writes the
    // live flag; it blocks repeat onEnded calls until playback resumes.
    val endedNotified = remember(path) { mutableStateOf(false) }
    var countdownSec by remember(path) { mutableIntStateOf(0) }
    val countdownJob = remember(path) { mutableStateOf<Job?>(null) }
    val darkMode = LocalNativeForumDarkMode.current
    val tone = rememberNativeAuroraTone(darkMode)
    // A fresh object per created player that identifies it to NativeVoiceToggleRouter; it is null
    // whenever no player exists.
    var playerToken by remember(path) { mutableStateOf<Any?>(null) }
    val auroraTransition = rememberInfiniteTransition(label = "VoiceAurora")
    // Sweeps 0 to 1 over 2800 ms and back again, which keeps the gradient of the sender's button
    // moving.
    val auroraShift by auroraTransition.animateFloat(initialValue = 0f, targetValue = 1f, animationSpec = infiniteRepeatable(tween(2800, easing = LinearEasing), RepeatMode.Reverse), label = "VoiceAuroraShift")
    // Alphas drop in dark mode. For mine, the start point slides from x 0 to 640 and the end y
    // from 260 to 380; at auroraShift 0.5 that gives start (320, 0) and end (280, 320).
    fun auroraBrush() = Brush.linearGradient(listOf(tone(0).copy(alpha = if (darkMode) .55f else .78f), tone(1).copy(alpha = if (darkMode) .82f else .92f), tone(2).copy(alpha = if (darkMode) .62f else .82f)), Offset(if (mine) 640f * auroraShift else 0f, 0f), Offset(if (mine) 280f else 840f, 260f + 120f * auroraShift))
    // When the known file still exists, onReady runs synchronously. Otherwise loading shows a
    // spinner while the file is fetched on IO, and the state update and callback then run back on
    // the composition scope. A null result, including when vm is null, sets failed.
    fun ensureFile(onReady: (File?) -> Unit) {
        if (resolvedFile?.exists() == true) { onReady(resolvedFile); return }
        loading = true
        scope.launch {
            val file = withContext(Dispatchers.IO) { vm?.cachedHelperFile(path, context) }
            resolvedFile = file; loading = false; failed = file == null; onReady(file)
        }
    }
    // Each teardown call is wrapped in runCatching so one throwing step cannot skip release(). The
    // token is unregistered before it is cleared, and all displayed values return to zero.
    fun releasePlayer() {
        countdownJob.value?.cancel(); countdownJob.value = null; countdownSec = 0
        exoPlayer?.let { player ->
            runCatching { player.playWhenReady = false }
            runCatching { player.stop() }
            runCatching { player.clearMediaItems() }
            runCatching { player.release() }
        }
        NativeVoiceToggleRouter.unregister(playerToken)
        playerToken = null; exoPlayer = null; playing = false; prepared = false; durationMs = 0L; positionMs = 0L; progress = 0f
    }
    // Flips the playing flag and plays or pauses the player with it. When the flag turns on, it
    // registers a router toggle with the current token; that toggle re-checks the file and, if the
    // file is gone, clears resolvedFile so ensureFile fetches it again before toggling. Either way
    // the toggle reports true.
    fun togglePlayPause(file: File) {
        playing = !playing
        exoPlayer?.let { if (playing) it.play() else it.pause() }
        val token = playerToken
        if (playing) NativeVoiceToggleRouter.register(token, isPlaying = { playing }, toggle = {
            val nextFile = resolvedFile
            if (nextFile?.exists() != true) { resolvedFile = null; ensureFile { if (it != null) togglePlayPause(it) }; return@register true }
            togglePlayPause(nextFile)
            true
        })
    }
    // Starts playback from the given fraction when the player is not ready for seeking yet.
    fun startOrTogglePlayback(startFraction: Float) {
        // Progress is set before the file is resolved, so the track jumps to the requested point
        // at once.
        progress = startFraction
        ensureFile { file -> if (file == null) failed = true else togglePlayPause(file) }
    }
    // Keyed on path, so the old player is released when the path changes or the bubble leaves
    // composition.
    DisposableEffect(path) { onDispose { releasePlayer() } }
    LaunchedEffect(path, vm) {
        ensureFile { file ->
            if (file == null) return@ensureFile
            // Guards against a second player when only vm changes and the effect reruns for the
            // same path.
            if (exoPlayer != null) return@ensureFile
            playerToken = Any()
            exoPlayer = ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        when (state) {
                            Player.STATE_READY -> {
                                // Duration is negative while unknown, so it is clamped to 0; the
                                // UI then keeps working from fractions alone.
                                prepared = true; failed = false; durationMs = duration.coerceAtLeast(0L)
                            }
                            Player.STATE_BUFFERING -> Unit
                            Player.STATE_ENDED -> {
                                // Progress is pinned to the end, and onEnded runs only if the flag
                                // was still clear.
                                playing = false; progress = 1f; if (!endedNotified.value) { endedNotified.value = true; onEnded() }
                            }
                            Player.STATE_IDLE -> playing = false
                        }
                    }

                    // Resuming playback re-arms onEnded for the next time the clip ends.
                    override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying) endedNotified.value = false }
                })
                // The player is prepared without auto-starting, so STATE_READY can supply the
                // duration before the user presses play.
                playWhenReady = false
                prepare()
            }
        }
    }
    // Relaunched whenever playing, duration or player changes. The loop ends when playing turns
    // false or the player is null.
    LaunchedEffect(playing, durationMs, exoPlayer) {
        while (playing) {
                val p = exoPlayer ?: break
                // Polls position over duration, clamped to 0..1. For example, 4500 ms of 18000 ms
                // gives 0.25. Until the player is prepared with a known duration, the previous
                // value is kept.
                if (durationMs > 0) progress =
                    exoPlayer?.let { p ->
                        if (prepared && durationMs > 0) (p.currentPosition.toFloat() / durationMs.coerceAtLeast(1).toFloat()).coerceIn(0f, 1f) else progress
                    } ?: progress
            kotlinx.coroutines.delay(200)
        }
    }
    // Rerunning on prepared means a speed chosen before the player was ready takes effect once it
    // reaches STATE_READY.
    LaunchedEffect(playbackSpeed, playing, prepared) {
        exoPlayer?.let { p ->
            if (prepared) runCatching {
                p.setPlaybackSpeed(playbackSpeed)
            }
        }
    }
    // Ignored in singlePlayback mode. If the player is missing, unprepared, failed or has no
    // duration, it falls back to startOrTogglePlayback. Otherwise it sets position = duration ×
    // fraction, so 0.4 of 25000 ms seeks to 10000 ms. Progress and positionMs are updated before
    // the seek so the label moves immediately.
    fun seekToFraction(fraction: Float) { if (singlePlayback) return; val nextProgress = fraction.coerceIn(0f, 1f); val p = exoPlayer; if (p == null || !prepared || failed || durationMs <= 0) { startOrTogglePlayback(nextProgress); return }; val nextPosition = (durationMs * nextProgress).toLong().coerceIn(0L, durationMs); progress = nextProgress; positionMs = nextPosition; runCatching { p.seekTo(nextPosition) } }
    // Uses whole seconds as m:ss. For example, 75400 ms becomes 75 s and shows "1:15"; negative
    // input shows "0:00".
    fun timeLabel(ms: Long): String { val s = (ms / 1000).coerceAtLeast(0); val m = s / 60; val r = s % 60; return "$m:${r.toString().padStart(2, '0')}" }
    Column(Modifier.widthIn(min = 224.dp, max = 296.dp).padding(horizontal = 10.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Surface(shape = RoundedCornerShape(999.dp), color = if (mine) Color.White.copy(alpha = if (darkMode) .16f else .2f) else Color.White.copy(alpha = if (darkMode) .08f else .88f), border = BorderStroke(if (mine) 1.dp else .8.dp, if (mine) Color.White.copy(alpha = .4f) else nativeLightBorder(darkMode).copy(alpha = .7f)), modifier = Modifier.weight(1f)) { Row(Modifier.padding(horizontal = 6.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    Box(Modifier.size(34.dp).clip(CircleShape).then(if (mine) Modifier.background(auroraBrush()) else Modifier.background(if (darkMode) Color.White.copy(alpha = .08f) else tone(0).copy(alpha = .18f))).border(if (mine) 1.dp else .8.dp, if (mine) Color.White.copy(alpha = .55f) else nativeLightBorder(darkMode).copy(alpha = .75f), CircleShape), contentAlignment = Alignment.Center) {
                        // The spinner takes the button's place while a fetch runs. After a
                        // failure, the button is disabled and shows the error icon.
                        if (loading) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp, color = if (mine) Color.White else nativeLightPrimary(darkMode)) else IconButton(enabled = !failed, onClick = { ensureFile { file -> if (file == null) failed = true else togglePlayPause(file) } }, modifier = Modifier.size(34.dp)) {
                            Icon(if (failed) Icons.Default.ErrorOutline else if (playing) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = "Reproducir voz", tint = if (mine) Color.White else nativeLightPrimary(darkMode), modifier = Modifier.size(16.dp))
                        }
                    }
                    // Tap and drag both map x to a fraction of the width. The width is coerced to
                    // at least 1 so nothing divides by zero before layout.
                    Column(Modifier.weight(1f).height(24.dp).pointerInput(Unit) {
                        detectTapGestures { offset -> seekToFraction((offset.x / size.width.coerceAtLeast(1).toFloat()).coerceIn(0f, 1f)) }
                    }.pointerInput(Unit) {
                        // Consuming each change keeps a parent scroll container from claiming the
                        // horizontal drag.
                        detectHorizontalDragGestures { change, _ -> change.consume(); seekToFraction((change.position.x / size.width.coerceAtLeast(1).toFloat()).coerceIn(0f, 1f)) }
                    }) {
                    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        // Uses positionMs once the player is prepared with a duration, and
                        // otherwise derives the time from progress × duration; with no duration
                        // that is 0.
                        val shown = if (prepared && durationMs > 0) positionMs else (progress * durationMs).toLong()
                        Text(if (loading) "Cargando..." else if (failed) "Error" else timeLabel(shown), color = if (mine) Color.White.copy(alpha = .95f) else nativeAuroraInk(darkMode).copy(alpha = .88f), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        // Shows a negative countdown only while playing with countdownSec above
                        // zero, and the total duration otherwise.
                        Text(if (playing && countdownSec > 0) "-${timeLabel(countdownSec * 1000L)}" else timeLabel(durationMs), color = if (mine) Color.White.copy(alpha = .8f) else nativeAuroraSubtle(darkMode), style = MaterialTheme.typography.labelSmall, maxLines = 1)
                    }
                    // The track is inset by 4 dp on each side. With a 200 px width and 4 dp = 10
                    // px, left is 10 and right is 190, so progress 0.25 puts the thumb at x = 55.
                    Canvas(Modifier.fillMaxSize()) {
                        val y = size.height / 2f
                        val left = 4.dp.toPx()
                        val right = size.width - 4.dp.toPx()
                        val thumbX = left + (right - left) * progress.coerceIn(0f, 1f)
                        val trackColor = if (darkMode) Color.White.copy(alpha = .3f) else Color(0xFF8B8D98).copy(alpha = .48f)
                        val activeColor = Color(if (darkMode) 0xFFB9C4FF else 0xFF6656C8)
                        drawLine(trackColor, Offset(left, y), Offset(right, y), 2.2.dp.toPx(), StrokeCap.Round)
                        drawLine(activeColor, Offset(left, y), Offset(thumbX, y), 2.6.dp.toPx(), StrokeCap.Round)
                        drawCircle(activeColor, radius = 4.2.dp.toPx(), center = Offset(thumbX, y))
                    }
                }
                Box(Modifier.size(30.dp).clip(RoundedCornerShape(9.dp)).background(if (mine) Color.White.copy(alpha = if (darkMode) .14f else .24f) else tone(1).copy(alpha = if (darkMode) .18f else .32f)).border(1.dp, if (mine) Color.White.copy(alpha = if (darkMode) .5f else .4f) else tone(2).copy(alpha = .65f), RoundedCornerShape(9.dp)).clickable {
                    // Cycles 1 → 1.25 → 1.5 → 1.75 → 2 → 2.5 → 3 → 1. The thresholds sit between
                    // steps, and any value of 2.8 or more wraps back to 1. The label strips ".0",
                    // so 2.0 shows as "x2".
                    val next = when { playbackSpeed < 1.2f -> 1.25f; playbackSpeed < 1.4f -> 1.5f; playbackSpeed < 1.6f -> 1.75f; playbackSpeed < 1.9f -> 2f; playbackSpeed < 2.2f -> 2.5f; playbackSpeed < 2.8f -> 3f; else -> 1f }; playbackSpeed = next
                }, contentAlignment = Alignment.Center) { Text("x${playbackSpeed.toString().removeSuffix(".0")}", color = if (mine) Color.White else nativeAuroraInk(darkMode).copy(alpha = .92f), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, maxLines = 1) }
            }
            }
            // Releases the player first, then removes the stored custom voice, and only then calls
            // onConsumed.
            if (custom) NoteDeleteIconButton(onClick = { releasePlayer(); NativeGroupsStore.removeCustomVoice(context, path); onConsumed() })
        }
    }
}
