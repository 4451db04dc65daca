/*
 * Closes the realtime refresh request channel when the Compose effect is disposed, ending further
 * refresh requests.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.channels.Channel

internal class RealtimeRefreshDisposable(
    private val realtimeRefreshRequests: Channel<Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        realtimeRefreshRequests.close()
    }
}
