/*
 * Makes the end of a Compose effect dispose the wrapped cached page lifecycle owner.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.DisposableEffectResult

private class PageLifecycleDisposable(
    private val pageLifecycleOwner: CachedNativePageLifecycleOwner
) : DisposableEffectResult {
    override fun dispose() {
        pageLifecycleOwner.dispose()
    }
}
