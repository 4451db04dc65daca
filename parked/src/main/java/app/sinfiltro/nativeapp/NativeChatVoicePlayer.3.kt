/*
 * Holds the state and tap handling for a chat voice message player. Each piece of player state
 * lives in a Compose state object owned by the caller and is read and written through small get
 * and set helpers. createProximityEffect supplies a DisposableEffect body that tracks the
 * proximity sensor while private voice is on. startOrTogglePlayback is the tap entry point: it
 * ignores taps after a single-play message has ended and cancels a running countdown. Otherwise it
 * starts a three second countdown for private voice, or hands off to runPlaybackNow at once.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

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
        return disposableEffectScope.onDispose { }
    }
    val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // An event with an empty values array is ignored and leaves the flag unchanged.
            val distance = event.values.firstOrNull() ?: return
            // Near means the reported distance is below the sensor's maximum range: with a
            // maximumRange of 5.0, a reading of 0.0 gives true and a reading of 5.0 gives false.
            setProximityNear(proximityNear, distance < proximitySensor.maximumRange)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }
    sensorManager.registerListener(listener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)
    // Unregistering on dispose stops sensor updates once the effect leaves composition or its keys
    // change.
    return disposableEffectScope.onDispose { sensorManager.unregisterListener(listener) }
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

private fun privateVoiceCanPlay(): Boolean = true

/**
 * When private voice is off, this returns true without touching the audio route. Otherwise it
 * returns whatever NativePrivateVoiceAudioRoute.activate reports.
 */
private fun activatePrivateVoiceRoute(privateVoice: Boolean, context: android.content.Context): Boolean {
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
                groupId = groupId,
                messageId = messageId,
                endedNotified = endedNotified,
                onEnded = onEnded,
                seekFractionAfterLoad = seekFractionAfterLoad,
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
        groupId = groupId,
        messageId = messageId,
        endedNotified = endedNotified,
        onEnded = onEnded,
        seekFractionAfterLoad = seekFractionAfterLoad,
    )
}
