/*
 * Stops a feed video controller's playback and then releases it when its Compose effect is
 * disposed.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.DisposableEffectResult

internal class FeedPublicationVideoDisposable(
    private val controller: FeedPublicationVideoController
) : DisposableEffectResult {
    override fun dispose() {
        controller.setPlaybackActive(false)
        controller.release()
    }
}
