/*
 * Cleanup for another avatar video effect, releasing its controller when that effect leaves
 * composition or restarts.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.DisposableEffectResult

private class AvatarSinfVideoDisposable2(
    private val avatarController: AvatarSinfVideoController,
) : DisposableEffectResult {
    override fun dispose() {
        avatarController.release()
    }
}
