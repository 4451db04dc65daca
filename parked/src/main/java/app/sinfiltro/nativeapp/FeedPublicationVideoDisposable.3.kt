/*
 * Turns playback off and then releases the feed video controller when the Compose effect is
 * disposed.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.DisposableEffectResult

private class FeedPublicationVideoDisposable(
    private val controller: FeedPublicationVideoController
) : DisposableEffectResult {
    override fun dispose() {
        controller.setPlaybackActive(false)
        controller.release()
    }
}
