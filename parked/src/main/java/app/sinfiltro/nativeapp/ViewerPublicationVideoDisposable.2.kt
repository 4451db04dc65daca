/*
 * Turns playback off and then releases the viewer video controller when the Compose effect is
 * disposed.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.DisposableEffectResult

private class ViewerPublicationVideoDisposable(
    private val controller: ViewerPublicationVideoController
) : DisposableEffectResult {
    override fun dispose() {
        controller.setPlaybackActive(false)
        controller.release()
    }
}
