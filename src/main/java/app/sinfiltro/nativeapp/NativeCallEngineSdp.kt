/*
 * Turns WebRTC's callback-based SDP creation and application into suspending functions that resume
 * the coroutine from an SdpObserver. createSdp produces an offer or an answer, and setSdp takes
 * such a SessionDescription to apply it as the local or the remote description. Each observer
 * ignores the callbacks of the other kind of operation.
 */
@file:JvmName("NativeCallEngineKt")

package app.sinfiltro.nativeapp

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal suspend fun PeerConnection.createSdp(offer: Boolean): SessionDescription = suspendCancellableCoroutine { cont ->
    val observer = object : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription?) {
            // A null description counts as failure, so callers always get a non-null SDP.
            if (desc == null) cont.resumeWithException(IllegalStateException("SDP vacío"))
            else cont.resume(desc)
        }
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String?) = cont.resumeWithException(IllegalStateException(error ?: "No se pudo crear SDP"))
        // Set callbacks belong to setSdp, so they are no-ops here.
        override fun onSetFailure(error: String?) = Unit
    }
    if (offer) createOffer(observer, MediaConstraints()) else createAnswer(observer, MediaConstraints())
}

internal suspend fun PeerConnection.setSdp(local: Boolean, desc: SessionDescription): Unit = suspendCancellableCoroutine { cont ->
    val observer = object : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription?) = Unit
        // The isActive check skips resuming a continuation that was cancelled or already resumed.
        override fun onSetSuccess() { if (cont.isActive) cont.resume(Unit) }
        override fun onCreateFailure(error: String?) = Unit
        override fun onSetFailure(error: String?) { if (cont.isActive) cont.resumeWithException(IllegalStateException(error ?: "No se pudo aplicar SDP")) }
    }
    if (local) setLocalDescription(observer, desc) else setRemoteDescription(observer, desc)
}
