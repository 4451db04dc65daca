/*
 * Closes the ordered send job channel when the Compose effect is disposed, stopping further sends.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.channels.Channel

private class OrderedSendQueueDisposable(
    private val orderedSendQueue: Channel<OrderedSendJob>,
) : DisposableEffectResult {
    override fun dispose() {
        orderedSendQueue.close()
    }
}
