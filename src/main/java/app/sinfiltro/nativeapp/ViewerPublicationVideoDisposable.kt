/*
 * Stops a viewer video controller's playback and then releases it when its Compose effect is
 * disposed.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.DisposableEffectResult

internal class ViewerPublicationVideoDisposable(
    private val controller: ViewerPublicationVideoController
) : DisposableEffectResult {
    override fun dispose() {
        controller.setPlaybackActive(false)
        controller.release()
    }
}
