/*
 * Effect cleanup that releases the avatar video controller when its effect leaves composition or
 * restarts on new keys.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.DisposableEffectResult

internal class AvatarSinfVideoDisposable(
    private val avatarController: AvatarSinfVideoController,
) : DisposableEffectResult {
    override fun dispose() {
        avatarController.release()
    }
}
