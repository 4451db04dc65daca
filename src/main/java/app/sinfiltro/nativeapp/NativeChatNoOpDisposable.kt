/*
 * Disposal result that does nothing, for effects with nothing to release.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.DisposableEffectResult

internal class NativeChatNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
