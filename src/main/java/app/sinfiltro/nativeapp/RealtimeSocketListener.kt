/*
 * Bridges socket events to shared state: on open it marks the connection live, resets the retry
 * delay to one second and requests a refresh; listed chat events also request refreshes; a close
 * begun by the server, a finished close or a failure clears the flag and completes closed so a
 * caller awaiting it resumes.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class RealtimeSocketListener(
  private val lifecycleOwner: LifecycleOwner,
  private val closed: CompletableDeferred<Unit>,
  private val retryMs: AtomicLong,
  private val realtimeRefreshRequests: Channel<Unit>,
  private val realtimeConnected: MutableState<Boolean>
) : WebSocketListener() {
  override fun onOpen(webSocket: WebSocket, response: Response) {
    // Drop the connection if the screen is no longer visible
    if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
      webSocket.cancel()
      // Completing closed here lets the awaiting caller resume right away.
      closed.complete(Unit)
      return
    }
    realtimeConnected.value = true
    retryMs.set(1000L)
    // trySend never suspends, so the socket callback isn't blocked; a request that can't be
    // buffered is dropped.
    realtimeRefreshRequests.trySend(Unit)
  }

  override fun onMessage(webSocket: WebSocket, text: String) {
    // Text that isn't valid JSON is ignored.
    val event = runCatching { JSONObject(text) }.getOrNull() ?: return
    when (event.optString("type")) {
      "private_message", "group_update", "private_update", "group_message" -> {
        realtimeRefreshRequests.trySend(Unit)
      }
    }
  }

  // The server began the close: answer it and let the caller reconnect without waiting for the
  // close handshake to finish.
  override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
    realtimeConnected.value = false
    webSocket.close(code, null)
    closed.complete(Unit)
  }

  override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
    realtimeConnected.value = false
    closed.complete(Unit)
  }

  override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
    realtimeConnected.value = false
    closed.complete(Unit)
  }
}
