/*
 * Renders a chat audio message as a play button beside a seekable progress display: a thin track
 * when a music title is given, otherwise a 42-bar waveform. Playback state lives in Compose state
 * keyed by path, group and message id, so showing a different message starts from fresh state.
 * Several effects run side by side: one finds the local file and reads its duration on the IO
 * dispatcher, one polls the player position while playing and prepared, one animates the waveform,
 * and one listens to the proximity sensor for private voice notes. Taps and drags turn an x
 * position into a 0..1 fraction for seekToFraction, and the button calls startOrTogglePlayback.
 * Leaving composition releases the player.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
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
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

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
    var proximityNear by remember(groupId, path, messageId, privateVoice) { mutableStateOf(false) }
    // Registers a listener only while privateVoice is on and a sensor exists; the effect restarts
    // when either changes, and each run unregisters its own listener on dispose.
    DisposableEffect(privateVoice, sensorManager, proximitySensor) {
        if (!privateVoice || proximitySensor == null) {
            proximityNear = false
            onDispose { }
        } else {
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    // An event with an empty values array is ignored rather than treated as near
                    // or far.
                    val v = event.values.getOrNull(0) ?: return
                    val max = proximitySensor.maximumRange
                    // Near means any reading below the sensor's maximum range, with a 0.01 margin
                    // for float noise; with a 5.0 range, a reading of 0 gives near and 5.0 gives
                    // far.
                    proximityNear = v < max - 0.01f
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
            }
            // SENSOR_DELAY_NORMAL is enough here because only the near/far state is used, not how
            // fast the value changes.
            sensorManager.registerListener(listener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)
            // Resetting proximityNear on dispose stops a stale "near" from outlasting the listener
            // that set it.
            onDispose {
                sensorManager.unregisterListener(listener)
                proximityNear = false
            }
        }
    }
    // Identity of this player instance, used to tell it apart from other voice players.
    val playerToken = remember(path, groupId, messageId) { Any() }
    // Starts from preDecodedFile and is also keyed on it, so passing a new pre-decoded file
    // replaces the value before the lookup effect runs.
    var resolvedFile by remember(path, groupId, messageId, preDecodedFile) { mutableStateOf(preDecodedFile) }
    // The remaining playback flags share the same three keys, so they always reset together; a
    // partial reset would leave, for example, progress from one message drawn over another.
    var loading by remember(path, groupId, messageId) { mutableStateOf(false) }
    var exoPlayer by remember(path, groupId, messageId) { mutableStateOf<ExoPlayer?>(null) }
    var prepared by remember(path, groupId, messageId) { mutableStateOf(false) }
    var playing by remember(path, groupId, messageId) { mutableStateOf(false) }
    var failed by remember(path, groupId, messageId) { mutableStateOf(false) }
    var durationMs by remember(path, groupId, messageId) { mutableLongStateOf(0L) }
    var positionMs by remember(path, groupId, messageId) { mutableLongStateOf(0L) }
    var progress by remember(path, groupId, messageId) { mutableFloatStateOf(0f) }
    // Read by canToggle: once set in single-playback mode, the button is disabled.
    var endedNotified by remember(path, groupId, messageId) { mutableStateOf(false) }
    // A positive value replaces the button icon with the number and keeps the button clickable
    // while loading.
    var countdownSec by remember(path, groupId, messageId) { mutableStateOf(0) }
    var countdownJob by remember(path, groupId, messageId) { mutableStateOf<Job?>(null) }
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
    var wavePulsePhase by remember(path, messageId) { mutableFloatStateOf(0f) }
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
    // resolveChatVoiceFile is called on the IO dispatcher. A null result leaves resolvedFile
    // unchanged.
    LaunchedEffect(path, groupId, messageId, preDecodedFile) {
        val local = preDecodedFile?.takeIf { it.isFile && it.length() > 0L }
            ?: withContext(Dispatchers.IO) { resolveChatVoiceFile(context, path, groupId, messageId) }
            ?: return@LaunchedEffect
        resolvedFile = local
        // A duration already known, for example from the polling loop, is not overwritten by
        // reading the file again.
        if (durationMs > 0L) return@LaunchedEffect
        val d = withContext(Dispatchers.IO) { readChatVoiceDurationMs(local) }
        // Non-positive results are ignored, so a failed read keeps durationMs at 0 and the timer
        // shows 0:00.
        if (d > 0L) durationMs = d
    }
    LaunchedEffect(privateVoice, proximityNear, playing, exoPlayer) { }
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
        onDispose {
            // Gets the token, so release is tied to this instance and not to whichever voice
            // player is active.
            releaseActiveChatVoice(playerToken, privateVoice)
            countdownJob?.cancel()
            countdownJob = null
            countdownSec = 0
            // Released before the reference is cleared, so the native player is freed and not just
            // dropped.
            exoPlayer?.release()
            exoPlayer = null
            playing = false
        }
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
                        .pointerInput(prepared, durationMs, failed, singlePlayback, endedNotified) {
                            detectTapGestures { tap ->
                                if (!singlePlayback && size.width > 0) {
                                    seekToFraction((tap.x / size.width).coerceIn(0f, 1f))
                                }
                            }
                        }
                        .pointerInput(prepared, durationMs, failed, singlePlayback, endedNotified) {
                            detectHorizontalDragGestures { change, _ ->
                                if (!singlePlayback && size.width > 0) {
                                    // Consumed only when seeking is allowed, so in single-playback
                                    // mode the drag is not consumed here.
                                    change.consume()
                                    seekToFraction((change.position.x / size.width).coerceIn(0f, 1f))
                                }
                            }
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
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Canvas(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(26.dp)
                                .pointerInput(prepared, durationMs, failed, singlePlayback, endedNotified) {
                                    detectTapGestures { tap ->
                                        if (!singlePlayback && size.width > 0) {
                                            seekToFraction((tap.x / size.width).coerceIn(0f, 1f))
                                        }
                                    }
                                }
                                .pointerInput(prepared, durationMs, failed, singlePlayback, endedNotified) {
                                    detectHorizontalDragGestures { change, _ ->
                                        if (!singlePlayback && size.width > 0) {
                                            change.consume()
                                            seekToFraction((change.position.x / size.width).coerceIn(0f, 1f))
                                        }
                                    }
                                }
                        ) {
                            val gap = 2.dp.toPx()
                            // Splits the width left after 41 gaps evenly over 42 bars; with 500 px
                            // and 4 px gaps each bar is 8 px. The floor of 1 px keeps bars visible
                            // on narrow layouts.
                            val barW = ((size.width - gap * (bars.size - 1)) / bars.size).coerceAtLeast(1f)
                            // Truncates, so a bar is coloured as played only once progress has
                            // fully passed it; 0.25 × 42 = 10.5 gives 10 played bars.
                            val played = (progress * bars.size).toInt()
                            bars.forEachIndexed { i, v ->
                                val pulse = if (playing) 1f + 0.08f * sin(wavePulsePhase + i * 0.5f) else 1f
                                val barH = (size.height * v * pulse).coerceAtLeast(2.dp.toPx())
                                val topLeft = Offset(i * (barW + gap), (size.height - barH) / 2f)
                                val barSize = Size(barW, barH)
                                val corner = CornerRadius(barW / 2f, barW / 2f)
                                // Played bars get the moving gradient only in aurora style;
                                // otherwise played and unplayed bars use flat colours.
                                if (i < played && auroraMessageStyle) {
                                    drawRoundRect(
                                        brush = auroraBrush,
                                        topLeft = topLeft,
                                        size = barSize,
                                        cornerRadius = corner
                                    )
                                } else {
                                    drawRoundRect(
                                        color = if (i < played) wavePlayedColor else waveUnplayedColor,
                                        topLeft = topLeft,
                                        size = barSize,
                                        cornerRadius = corner
                                    )
                                }
                            }
                        }
                        // Shows elapsed time once the position is positive, otherwise the total
                        // duration; 65000 ms gives 65 seconds.
                        val shownSec = (if (positionMs > 0L) positionMs else durationMs) / 1000L
                        // Minutes without padding and seconds padded to two digits, so 65 seconds
                        // reads 1:05.
                        Text(
                            "${shownSec / 60}:${(shownSec % 60).toString().padStart(2, '0')}",
                            color = timerColor,
                            fontSize = 10.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Clip
                        )
                    }
                }
            }
        }
    }
}
