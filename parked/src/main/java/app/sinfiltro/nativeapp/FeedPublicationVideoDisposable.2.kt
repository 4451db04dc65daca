/*
 * On effect disposal, turns the feed video's playback off first, then releases its controller.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.DisposableEffectResult

private class FeedPublicationVideoDisposable(
    private val videoController: FeedPublicationVideoController,
) : DisposableEffectResult {
    override fun dispose() {
        videoController.setPlaybackActive(false)
        videoController.release()
    }
}
