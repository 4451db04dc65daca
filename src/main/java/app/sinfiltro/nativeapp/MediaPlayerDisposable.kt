/*
 * Stops, releases and forgets a MediaPlayer when its effect is disposed, setting the shared state
 * to null.
 */
package app.sinfiltro.nativeapp

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

private class MediaPlayerDisposable(
    private val disposableEffectScope: DisposableEffectScope,
    private val player: MediaPlayer,
    private val playerState: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() = with(disposableEffectScope) {
        // isPlaying throws in some MediaPlayer states, so the check and the stop are guarded
        // together.
        runCatching { if (player.isPlaying) player.stop() }
        player.release()
        playerState.value = null
    }
}
