/*
 * Stops, releases and forgets a MediaPlayer when its Compose effect is disposed.
 */
package app.sinfiltro.nativeapp

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class PublicationPlayerDisposable(
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer,
    private val mpState: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // stop() throws IllegalStateException in some states; ignoring it lets release run.
        runCatching { player.stop() }
        player.release()
        mpState.value = null
    }
}
