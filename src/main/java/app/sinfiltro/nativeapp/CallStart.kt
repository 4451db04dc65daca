/*
 * Accepts an incoming call when the id is positive, and otherwise dials the peer held in state.
 * Any Throwable but a cancellation, which goes on, is passed to reportError.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CancellationException

// Acepta la llamada entrante o inicia una saliente; si falla, avisa del error
internal suspend fun startCallAfterPermission(
    incomingId: Int,
    callEngine: NativeCallEngine,
    withVideo: Boolean,
    peerUserIdState: MutableIntState
) {
    try {
        // An id of zero or below takes the outgoing path.
        if (incomingId > 0) {
            callEngine.acceptIncoming(incomingId, withVideo)
        } else {
            callEngine.startOutgoing(peerUserIdState.intValue, withVideo)
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Throwable) {
        callEngine.reportError(exception.message ?: "No se pudo iniciar la llamada.")
    }
}
