/*
 * Stops a viewer video controller's playback and then releases it when its Compose effect is
 * disposed.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.DisposableEffectResult

private class ViewerPublicationVideoDisposable(
    private val controller: ViewerPublicationVideoController
) : DisposableEffectResult {
    override fun dispose() {
        controller.playbackActive = false
        controller.release()
    }
}
