/*
 * Cleans up a chat voice player when its Compose effect is disposed. It cancels the countdown,
 * releases the shared audio session only if this player still owns it, and deactivates the private
 * route when used. It then stops and releases the ExoPlayer and clears the player and playing
 * state.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job

internal class NativeChatVoicePlayerDisposable(
    private val playerToken: Any,
    private val privateVoice: Boolean,
    private val disposableEffectScope: DisposableEffectScope,
    private val countdownJobState: MutableState<Job?>,
    private val countdownSecState: MutableState<Int>,
    private val exoPlayerState: MutableState<ExoPlayer?>,
    private val playingState: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        cancelCountdown(countdownJobState, countdownSecState)
        // The identity check keeps a newer player that has taken over the session from losing it.
        if (NativeChatAudioSession.owner === playerToken) {
            NativeChatAudioSession.owner = null
            NativeChatAudioSession.pauseCurrent = null
        }
        if (privateVoice) NativePrivateVoiceAudioRoute.deactivate()
        // runCatching ensures the state below is still cleared if stop or release throws.
        disposableEffectScope.runCatching {
            exoPlayerState.value?.stop()
            exoPlayerState.value?.release()
        }
        exoPlayerState.value = null
        playingState.value = false
    }
}
