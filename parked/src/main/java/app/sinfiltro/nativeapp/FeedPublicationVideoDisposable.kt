/*
 * Stops a feed video controller's playback and then releases it when its Compose effect is
 * disposed.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.DisposableEffectResult

private class FeedPublicationVideoDisposable(
    private val controller: FeedPublicationVideoController
) : DisposableEffectResult {
    override fun dispose() {
        controller.playbackActive = false
        controller.release()
    }
}
