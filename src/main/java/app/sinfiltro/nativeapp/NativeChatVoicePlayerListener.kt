/*
 * Mirrors an ExoPlayer's events into caller-owned Compose state for one chat voice clip. When the
 * player is ready, it records readiness and duration and can seek to a requested fraction. When
 * the clip ends, it rewinds and calls the end callback. On an error, it clears loading and playing
 * and flags failure. The listener's only state of its own is whether that seek was made, and when
 * privateVoice is set, ending or failing also deactivates NativePrivateVoiceAudioRoute.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class NativeChatVoicePlayerListener(
    private val player: ExoPlayer,
    private val seekTarget: Float?,
    private val privateVoice: Boolean,
    private val onEnded: (() -> Unit)?,
    private val preparedState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val durationMsState: MutableLongState,
    private val progressState: MutableFloatState,
    private val positionMsState: MutableLongState,
    private val playingState: MutableState<Boolean>,
    private val endedNotifiedState: MutableState<Boolean>,
    private val failedState: MutableState<Boolean>,
) : Player.Listener {
    // The requested seek is made once, at the first ready; a later ready (after the end's rewind
    // or the user's own seek) keeps the position the player has.
    private var seekDone = false

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> {
                preparedState.value = true
                loadingState.value = false
                val d = player.duration
                // Duration stays C.TIME_UNSET until the media is known, and an unset or zero value
                // leaves the duration state and the seek untouched.
                if (d != C.TIME_UNSET && d > 0L) {
                    durationMsState.longValue = d
                    // Jump to the requested fraction of the clip once its duration is known.
                    if (seekTarget != null && !seekDone) {
                        seekDone = true
                        val ratio = seekTarget.coerceIn(0f, 1f)
                        // Example: with d = 8000 and a seekTarget of 0.25, pos is 2000. A target
                        // of 1.4 clamps to a ratio of 1 and a pos of 8000.
                        val pos = (d * ratio).toLong().coerceIn(0L, d)
                        progressState.floatValue = ratio
                        positionMsState.longValue = pos
                        player.seekTo(pos)
                    }
                }
            }
            Player.STATE_ENDED -> {
                playingState.value = false
                positionMsState.longValue = 0L
                progressState.floatValue = 0f
                // Rewinding lets a replay start from the beginning, and runCatching stops a
                // failing pause or seek from skipping the route release and callback below.
                runCatching {
                    player.pause()
                    player.seekTo(0L)
                }
                if (privateVoice) NativePrivateVoiceAudioRoute.deactivate()
                // The flag makes onEnded fire only once until the caller clears it, even if ENDED
                // is reported again.
                if (!endedNotifiedState.value) {
                    endedNotifiedState.value = true
                    onEnded?.invoke()
                }
            }
            else -> Unit
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playingState.value = isPlaying
    }

    override fun onPlayerError(error: PlaybackException) {
        loadingState.value = false
        failedState.value = true
        playingState.value = false
        if (privateVoice) NativePrivateVoiceAudioRoute.deactivate()
    }
}
