/*
 * Renders the content of a chat voice-note row: an optional private-note label, a waveform canvas
 * that works as both a seek bar and a play/pause button, and a row of time labels. Every piece of
 * playback state arrives as a Compose state holder from the caller, so this class only reads and
 * writes shared state and owns none itself. Dragging updates progress and positionMs as the finger
 * moves and seeks the ExoPlayer only when the drag ends. A tap either starts loading through
 * togglePlayback when no player is ready, or pauses and resumes the existing player. The shared
 * activeVoiceBulletPlayer is cleared during every interaction and set back to this player when a
 * non-private note starts, and canStartWave(singlePlayback) gates every interaction once a player
 * is ready.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * The state holders are written to directly, so changes made here show up for every other holder
 * of the same instances. The composable body is exposed through the invoke operator so an instance
 * can be called like a function.
 */
class NativeChatVoicePlayerRowContent(
    private val rowScope: RowScope,
    private val privateVoice: Boolean,
    private val singlePlayback: Boolean,
    private val exoPlayer: MutableState<ExoPlayer?>,
    private val prepared: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val durationMs: MutableLongState,
    private val endedNotified: MutableState<Boolean>,
    private val countdownSec: MutableState<Int>,
    private val countdownJob: MutableState<Job?>,
    private val playing: MutableState<Boolean>,
    private val context: Context,
    private val progress: MutableFloatState,
    private val positionMs: MutableLongState,
    private val playerToken: Any?,
    private val loading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val resolvedFile: MutableState<File?>,
    private val path: String,
    private val groupId: Int,
    private val messageId: Int,
    private val onEnded: () -> Unit,
    private val mirrorIncoming: Boolean,
    private val bars: List<Float>,
    private val wavePulsePhase: MutableFloatState,
    private val auroraMessageStyle: Boolean,
    private val auroraBrush: Brush,
    private val wavePlayedColor: Color,
    private val waveUnplayedColor: Color,
    private val darkMode: Boolean,
    private val timerColor: Color
) {

    /**
     * This must run as a child of the Row that rowScope belongs to, because the weight modifier is
     * taken from that scope.
     */
    @Composable
    operator fun invoke() {
        // weight(1f) is a RowScope extension, which is why it is resolved with(rowScope); it gives
        // this column whatever width the row's fixed-size children leave over.
        Column(
            modifier = with(rowScope) { Modifier.weight(1f) },
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Only private notes get this label, and the icon and the text share one tint chosen
            // by darkMode.
            if (privateVoice) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.RecordVoiceOver,
                        contentDescription = "Nota de voz privada",
                        tint = if (darkMode) Color(0xFFD7B8FF) else Color(0xFF7541B8),
                        modifier = Modifier.size(12.dp)
                    )
                    Text(
                        text = "NOTA DE VOZ PRIVADA",
                        color = if (darkMode) Color(0xFFD7B8FF) else Color(0xFF7541B8),
                        fontSize = 8.5.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.35.sp,
                        lineHeight = 10.sp
                    )
                }
            }
            // Both pointerInput blocks are keyed on prepared, duration, failed, singlePlayback and
            // endedNotified, so their gesture coroutines restart whenever any of these changes.
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(25.dp)
                    .pointerInput(prepared.value, durationMs.longValue, failed.value, singlePlayback, endedNotified.value) {
                        // Drag start and drag movement only map the x position to a fraction of
                        // the width. For example, a touch at 150px on a 300px canvas gives
                        // progress 0.5, and with durationMs 40000 positionMs becomes 20000. The
                        // player itself is sought once, in onDragEnd.
                        detectDragGestures(
                            onDragStart = { offset ->
                                if (!prepared.value || failed.value || durationMs.value <= 0L || !canStartWave(singlePlayback)) return@detectDragGestures

                                activeVoiceBulletPlayer = null
                                val nextProgress = (offset.x / size.width.toFloat())
                                    .coerceIn(0f, 1f)
                                progress.floatValue = nextProgress
                                positionMs.longValue = (durationMs.longValue * nextProgress).toLong()
                            },
                            onDrag = { change, _ ->
                                if (!prepared.value || failed.value || durationMs.value <= 0L || !canStartWave(singlePlayback)) return@detectDragGestures
                                activeVoiceBulletPlayer = null
                                val nextProgress = (change.position.x / size.width.toFloat())
                                    .coerceIn(0f, 1f)
                                progress.floatValue = nextProgress
                                positionMs.longValue = (durationMs.longValue * nextProgress).toLong()
                            },
                            onDragEnd = {
                                val player = exoPlayer.value
                                if (!prepared.value || failed.value || durationMs.value <= 0L || player == null || !canStartWave(singlePlayback)) return@detectDragGestures

                                val target = (progress.floatValue * durationMs.longValue)
                                    .toLong()
                                    .coerceIn(0L, durationMs.longValue)
                                activeVoiceBulletPlayer = null
                                playing.value = false

                                runCatching { player.seekTo(target) }
                                    .onSuccess {
                                        // Clearing the ended flag after a good seek means the tap
                                        // handler's replay check no longer sends playback back to
                                        // zero.
                                        endedNotified.value = false

                                        // A running countdown is cancelled and zeroed, so the time
                                        // label switches from "En Ns..." back to the position.
                                        if (countdownSec.value > 0) {
                                            countdownJob.value?.cancel()

                                            countdownSec.value = 0
                                            countdownJob.value = null
                                        }
                                        // The seek also asks the player to resume, and any
                                        // exception from playWhenReady is swallowed; as with a
                                        // tap's play, playing turns true once it is asked.
                                        runCatching { player.playWhenReady = true }.onSuccess { playing.value = true }
                                        // Private notes are never stored as
                                        // activeVoiceBulletPlayer.
                                        if (!privateVoice) activeVoiceBulletPlayer = player
                                        android.util.Log.d("ChatVoiceSeekDebug", "seekTo ok targetMs=$target path=$path")
                                    }

                                    .onFailure { error ->
                                        endedNotified.value = true
                                        // Marking the note as ended after a failed seek makes the
                                        // next tap replay it from the start.
                                        android.util.Log.e("ChatVoiceSeekDebug", "seekTo failed targetMs=$target path=$path", error)
                                    }
                            },
                            onDragCancel = {}
                        )
                    }
                    .pointerInput(prepared.value, durationMs.longValue, failed.value, singlePlayback, endedNotified.value) {
                        // A press moves the note to the touched fraction, as a drag's end does; the
                        // tap that follows then pauses or resumes it there.
                        detectTapGestures(
                            onPress = { offset ->
                                if (!prepared.value || failed.value || durationMs.value <= 0L || !canStartWave(singlePlayback)) return@detectTapGestures

                                activeVoiceBulletPlayer = null
                                progress.floatValue = (offset.x / size.width.toFloat())
                                    .coerceIn(0f, 1f)
                                positionMs.longValue = (durationMs.longValue * progress.floatValue).toLong()
                                runCatching { exoPlayer.value?.seekTo(positionMs.longValue) }
                            },
                            onTap = {
                                if (!prepared.value || failed.value || durationMs.value <= 0L) {
                                    // This branch runs when nothing is prepared yet, loading has
                                    // failed, or the duration is unknown. The tap then loads or
                                    // retries through togglePlayback, which needs a non-null
                                    // token, so a null playerToken makes the tap do nothing beyond
                                    // logging.
                                    val playerTokenNow = playerToken
                                    if (playerTokenNow == null) {
                                        android.util.Log.e("ChatVoiceNotePlayback", "onTap ignored because playerToken is null")
                                        return@detectTapGestures
                                    }
                                    // The null-checked copy of the token is passed alongside the
                                    // original field.
                                    togglePlayback(singlePlayback, playerToken, privateVoice, true, path, groupId, messageId, loading, exoPlayer, playing, scope, prepared, failed, durationMs, progress, positionMs, endedNotified, countdownSec, countdownJob, resolvedFile, context, playerTokenNow, onEnded)
                                    return@detectTapGestures
                                }

                                if (!canStartWave(singlePlayback)) return@detectTapGestures
                                val current = exoPlayer.value
                                if (current == null) {
                                    // A prepared state with no player object cannot be played, so
                                    // the tap is only logged.
                                    android.util.Log.e("ChatVoiceNotePlayback", "onTap ignored because exoPlayer is null")
                                    return@detectTapGestures
                                }

                                if (playing.value) {
                                    // Pausing is done by dropping playWhenReady; playing is set
                                    // false whether or not that call throws.
                                    runCatching { current.playWhenReady = false }
                                        .onSuccess {
                                            playing.value = false
                                            // The shared reference is cleared only if it still
                                            // points at this player, so a different note's player
                                            // stays registered.
                                            if (activeVoiceBulletPlayer === current) activeVoiceBulletPlayer = null
                                            android.util.Log.d("ChatVoiceNoteWavePlayback", "pause ok path=$path")
                                        }
                                        .onFailure { error ->
                                            playing.value = false
                                            android.util.Log.e("ChatVoiceNoteWavePlayback", "pause failed path=$path", error)
                                        }
                                    return@detectTapGestures
                                }

                                runCatching {
                                    // Playback restarts at zero when the note was flagged as ended
                                    // or the player reports STATE_ENDED, and position, progress
                                    // and the flag are reset together.
                                    val replayFromStart = endedNotified.value || current.playbackState == Player.STATE_ENDED
                                    if (replayFromStart) {
                                        current.seekTo(0L)
                                        positionMs.longValue = 0L
                                        progress.floatValue = 0f
                                        endedNotified.value = false
                                        android.util.Log.d("ChatVoiceSeekDebug", "replay from start positionMs=0 path=$path")
                                    }
                                    // As with the seek path, a pending countdown is cancelled so
                                    // its label does not linger once playback starts.
                                    if (countdownSec.value > 0) {
                                        countdownJob.value?.cancel()

                                        countdownSec.value = 0
                                        countdownJob.value = null
                                    }
                                    // playing stays false and loading turns true until the whole
                                    // block runs without throwing; only onSuccess sets playing to
                                    // true.
                                    playing.value = false
                                    current.playWhenReady = true
                                    loading.value = true
                                }
                                    .onSuccess {
                                        playing.value = true
                                        endedNotified.value = false
                                        if (!privateVoice) activeVoiceBulletPlayer = current
                                        // With ExoNativeVoiceReceivedStreamingEnabled, the player
                                        // and the file and loading holders are handed to
                                        // cacheCurrentNoteWhenReady after play succeeds.
                                        if (ExoNativeVoiceReceivedStreamingEnabled) cacheCurrentNoteWhenReady(current, path, privateVoice, context, scope, resolvedFile, loading)
                                        android.util.Log.d("ChatVoiceNoteWavePlayback", "play ok path=$path startingMs=0 durationMs=${durationMs.longValue}")
                                    }
                                    .onFailure { error ->
                                        playing.value = false
                                        android.util.Log.e("ChatVoiceNoteWavePlayback", "play failed path=$path", error)
                                    }
                            }
                        )
                    }
            ) {
                // Bar width is whatever is left after the gaps, split evenly, with a floor of
                // 1.4dp. For example, 300px wide, 40 bars and a 5px gap give (300 - 39*5) / 40 =
                // 2.625px.
                val count = bars.size
                val gap = 1.8.dp.toPx()
                val barWidth = ((size.width - (count - 1) * gap) / count).coerceAtLeast(1.4.dp.toPx())
                // activeExact is progress measured in bars, and positions below it count as
                // played. Progress 0.25 with 40 bars gives 10, so positions 0 to 9 are drawn as
                // played.
                val activeExact = progress.floatValue.coerceIn(0f, 1f) * count
                bars.forEachIndexed { index, value ->
                    // Incoming notes lay the bars out right to left
                    val position = if (mirrorIncoming) count - 1 - index else index
                    // While playing, each bar's height is scaled by a sine wave offset by index *
                    // 0.42, swinging by ±14% on played bars and ±6% on unplayed ones; when idle
                    // the scale is exactly 1.
                    val pulse = if (playing.value) {
                        sin(wavePulsePhase.floatValue + index * 0.42f) * (if (position < activeExact) 0.14f else 0.06f) + 1f
                    } else {
                        1f
                    }
                    // The scaled level is held between 0.2 and 1, and the resulting height is at
                    // least 3.5dp and never taller than the canvas.
                    val level = (value * pulse).coerceIn(0.2f, 1f)
                    val finalHeight = (size.height * level).coerceIn(3.5.dp.toPx(), size.height)
                    // Subtracting the height and halving centres each bar vertically.
                    val top = (size.height - finalHeight) / 2f
                    // The x offset uses the mirrored position, so the played region is always
                    // computed against on-screen order.
                    val topLeft = Offset(position * (barWidth + gap), top)
                    val barSize = Size(barWidth, finalHeight)
                    // The aurora style draws every bar with the brush and dims only the unplayed
                    // bars, to 0.42 alpha, and only while paused.
                    if (auroraMessageStyle) {
                        drawRoundRect(
                            brush = auroraBrush,
                            topLeft = topLeft,
                            size = barSize,
                            cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f),
                            alpha = if (!playing.value && position >= activeExact) 0.42f else 1f
                        )
                    } else if (position < activeExact) {
                        // A corner radius of half the bar width gives the bars fully rounded ends.
                        drawRoundRect(
                            color = wavePlayedColor,
                            topLeft = topLeft,
                            size = barSize,
                            cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f)
                        )
                    } else {
                        drawRoundRect(
                            color = waveUnplayedColor,
                            topLeft = topLeft,
                            size = barSize,
                            cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f)
                        )
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label shows, in order of priority, the countdown, then the retry prompt,
                // then elapsed time; countdownSec 3 shows "En 3s...".
                val progressLabel = when {
                    countdownSec.value > 0 -> "En ${countdownSec.value}s..."
                    failed.value -> "Reintentar"
                    else -> timeLabel(positionMs.longValue)
                }
                Text(
                    text = progressLabel,
                    color = timerColor,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 11.sp
                )
                // The total duration appears only when groupId is 0 or below, and it shows "Error"
                // after a failure.
                if (groupId <= 0) {
                    Text(
                        text = if (failed.value) "Error" else timeLabel(durationMs.longValue),
                        color = timerColor,
                        fontSize = 9.5.sp,
                        lineHeight = 11.sp
                    )
                }
            }
        }
    }
}

/** The note player last started or sought from its waveform; private notes are never kept here. */
internal var activeVoiceBulletPlayer: ExoPlayer? = null

/** A note's waveform takes taps and drags on a loaded note unless it plays only once. */
internal fun canStartWave(singlePlayback: Boolean): Boolean = !singlePlayback

/** A note resumed from its waveform waits, as loading, for its player (cacheCurrentNoteWhenReady). */
internal const val ExoNativeVoiceReceivedStreamingEnabled = true

/**
 * A note resumed from its waveform shows as loading until its player is ready to sound again. Its
 * file is already whole in the voice cache (runPlaybackNow fetches it before building the player);
 * if the file went meanwhile it stops being the note's resolved file, so the next load fetches it.
 */
internal fun cacheCurrentNoteWhenReady(
    player: ExoPlayer,
    path: String,
    privateVoice: Boolean,
    context: Context,
    scope: CoroutineScope,
    resolvedFile: MutableState<File?>,
    loading: MutableState<Boolean>,
) {
    scope.launchSafely {
        while (player.playbackState == Player.STATE_BUFFERING) delay(50L)
        if (resolvedFile.value?.isFile != true) resolvedFile.value = null
        loading.value = false
    }
}

/** Whole seconds as m:ss: 75400 ms shows "1:15"; negative input shows "0:00". */
internal fun timeLabel(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}
