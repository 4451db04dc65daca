/*
 * Closes the ordered send job channel when the Compose effect is disposed, stopping further sends.
 * OrderedSendJob is one queued send: the temporary bubble it stands for and the work that sends it.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.channels.Channel

internal class OrderedSendQueueDisposable(
    private val orderedSendQueue: Channel<OrderedSendJob>,
) : DisposableEffectResult {
    override fun dispose() {
        orderedSendQueue.close()
    }
}

internal class OrderedSendJob(
    val temporaryMessageId: Int,
    val run: suspend () -> Unit,
)
