/*
 * Stops and releases a MediaPlayer kept in Compose state when a disposable effect ends, and always
 * clears the state afterwards.
 */
package app.sinfiltro.nativeapp

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/**
 * Detiene y libera el [MediaPlayer] guardado en [playerState] al desecharse el efecto.
 */
class StickerMediaPlayerDisposer(
    private val playerState: MutableState<MediaPlayer?>,
    @Suppress("UNUSED_PARAMETER") private val scope: DisposableEffectScope,
) : DisposableEffectResult {

    override fun dispose() {
        val player = playerState.value
        if (player != null) {
            // stop runs only while the player is playing, and each call is wrapped so a failing
            // stop still lets release run.
            runCatching { if (player.isPlaying) player.stop() }
            runCatching { player.release() }
        }
        playerState.value = null
    }
}
