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
package app.sinfiltro.nativeapp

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    // Flips the playing flag. When the flag turns on, it registers a router toggle with the
    // current token; that toggle re-checks the file and, if the file is gone, clears resolvedFile
    // so ensureFile fetches it again before toggling. Either way the toggle reports true.
    fun togglePlayPause(file: File) {
        playing = !playing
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
