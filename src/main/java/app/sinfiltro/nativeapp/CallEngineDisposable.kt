/*
 * Releases the call engine through its dispose method when the Compose effect is disposed.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.DisposableEffectResult

internal class CallEngineDisposable(
    private val callEngine: NativeCallEngine,
) : DisposableEffectResult {
    override fun dispose() {
        callEngine.dispose()
    }
}
