/*
 * Stand-in for the org.webrtc engine, which is native code that can't load in a JVM: just the
 * members NativeCallEngine and NativeCallEngineKt call. A PeerConnection keeps the offer/answer
 * state machine (STABLE → HAVE_LOCAL_OFFER / HAVE_REMOTE_OFFER → STABLE, a description set in the
 * wrong state fails), writes real session descriptions (one m= line per track kind, its direction
 * and ICE credentials), gathers one host candidate once its first local description is set, reports
 * the other side's sending tracks through onAddTrack, and counts as connected once both
 * descriptions are set and a candidate of the other side has been added. Everything a call needs
 * therefore travels through the app's signalling. No media flows; the camera list comes from the
 * Android CameraManager (Robolectric's shadow under tests).
 */
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import java.security.SecureRandom
import org.webrtc.audio.JavaAudioDeviceModule

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints

class MediaStream(val id: String)

class DataChannel

open class MediaStreamTrack internal constructor(val id: String, val kind: String) {
    private var enabled = true

    fun enabled() = enabled

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    /**
     * Does nothing in this stub, while WebRTC's dispose frees the track's native object.
     */
    fun dispose() = Unit
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video")

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack? = track
}

open class MediaSource {
    fun dispose() = Unit
}

class AudioSource internal constructor() : MediaSource()

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
}

class VideoSource internal constructor() : MediaSource() {
    /** Whether a camera is feeding this source, as its capturer reports. */
    var capturing = false
        private set

    fun getCapturerObserver(): CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) { capturing = success }
        override fun onCapturerStopped() { capturing = false }
    }
}

class EglBase private constructor() {
    class Context internal constructor()

    val eglBaseContext = Context()

    /**
     * Empty here, while WebRTC's release frees the EGL context.
     */
    fun release() = Unit

    companion object {
        @JvmStatic
        fun create() = EglBase()
    }
}

class SurfaceTextureHelper private constructor(val threadName: String) {
    fun dispose() = Unit

    companion object {
        /**
         * Ignores the shared context and always returns a helper, while WebRTC's create starts a
         * capture thread and can return null.
         */
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? = SurfaceTextureHelper(threadName)
    }
}

/** The device's cameras as CameraManager lists them; a capturer can switch among them. */
class Camera2Enumerator(context: Context) {
    private val cameras = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    val deviceNames: Array<String> get() = cameras.cameraIdList

    fun isFrontFacing(deviceName: String): Boolean =
        cameras.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT

    /**
     * The events handler is dropped here, while WebRTC's Camera2Enumerator passes it to the
     * capturer it builds.
     */
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer? =
        if (deviceName in deviceNames) CameraVideoCapturer(deviceName, deviceNames.toList()) else null
}

class CameraVideoCapturer internal constructor(deviceName: String, private val deviceNames: List<String>) {
    interface CameraEventsHandler
    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String?)
    }

    var deviceName = deviceName
        private set
    private var observer: CapturerObserver? = null

    fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, context: Context, capturerObserver: CapturerObserver) {
        observer = capturerObserver
    }

    fun startCapture(width: Int, height: Int, framerate: Int) {
        val current = observer ?: error("Capturer not initialized")
        // Reports a successful start at once, on the caller's thread, and ignores size and frame
        // rate, while WebRTC's capturer opens the camera on its own thread and reports later.
        current.onCapturerStarted(true)
    }

    fun stopCapture() {
        observer?.onCapturerStopped()
    }

    /** Moves on to the next camera of the list (the first after the last). */
    fun switchCamera(switchEventsHandler: CameraSwitchHandler?) {
        if (deviceNames.size < 2) {
            switchEventsHandler?.onCameraSwitchError("No camera to switch to")
            return
        }
        deviceName = deviceNames[(deviceNames.indexOf(deviceName) + 1) % deviceNames.size]
        // Reports front-facing only for the first camera of the list, while WebRTC asks the
        // enumerator whether the new camera faces front.
        switchEventsHandler?.onCameraSwitchDone(deviceNames.indexOf(deviceName) == 0)
    }

    fun dispose() {
        observer = null
    }
}

class PeerConnectionFactory private constructor(private val audioModule: JavaAudioDeviceModule?) {
    class InitializationOptions private constructor(val context: Context) {
        class Builder internal constructor(private val context: Context) {
            fun createInitializationOptions() = InitializationOptions(context)
        }

        companion object {
            @JvmStatic
            fun builder(context: Context) = Builder(context)
        }
    }

    class Builder internal constructor() {
        private var audioModule: JavaAudioDeviceModule? = null

        fun setAudioDeviceModule(module: JavaAudioDeviceModule?) = apply { audioModule = module }

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory(audioModule)
        }
    }

    private var disposed = false

    /**
     * The configuration, ICE servers included, is ignored here, while WebRTC gathers candidates
     * through the servers it names.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        if (disposed) null else PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints?) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean) = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id)

    fun dispose() {
        disposed = true
    }

    companion object {
        @Volatile
        private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            // Only marks the factory as ready, while WebRTC's initialize also loads the native
            // library.
            initialized = true
        }

        @JvmStatic
        fun builder() = Builder()
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    class IceServer private constructor(val urls: List<String>) {
        class Builder internal constructor(private val urls: List<String>) {
            fun createIceServer() = IceServer(urls)
        }

        companion object {
            @JvmStatic
            fun builder(uri: String) = Builder(listOf(uri))
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.PLAN_B
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(channel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?)
    }

    private var signaling = SignalingState.STABLE
    private var ice = IceConnectionState.NEW
    private val tracks = mutableListOf<Pair<MediaStreamTrack, String>>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private val remoteCandidates = mutableListOf<IceCandidate>()
    /** Track kinds of the other side already reported through onAddTrack. */
    private val announcedKinds = mutableSetOf<String>()
    private val session = random.nextLong() and Long.MAX_VALUE
    private var version = 1
    private val ufrag = token(4)
    private val pwd = token(22)
    private var gathered = false

    fun signalingState() = signaling

    fun addTrack(track: MediaStreamTrack?, streamIds: List<String>): Boolean {
        track ?: return false
        tracks += track to streamIds.firstOrNull().orEmpty()
        return true
    }

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints?) {
        if (signaling == SignalingState.CLOSED) return sdpObserver.onCreateFailure("PeerConnection is closed")
        // The offer keeps every kind negotiated so far (also one only the other side sends).
        val kinds = (tracks.map { it.first.kind } + mediaKinds(remote?.description.orEmpty())).distinct()
            .sortedBy { if (it == "audio") 0 else 1 }
        // The observer is called before this method returns, while WebRTC calls it later on its
        // signaling thread.
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, writeSdp(kinds, "actpass")))
    }

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints?) {
        if (signaling != SignalingState.HAVE_REMOTE_OFFER) {
            return sdpObserver.onCreateFailure("CreateAnswer called in wrong state: $signaling")
        }
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, writeSdp(mediaKinds(remote!!.description), "active")))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, desc: SessionDescription?) {
        val next = desc?.let { nextState(it.type, local = true) }
        if (desc == null || next == null || !desc.description.startsWith("v=0")) {
            return sdpObserver.onSetFailure("Failed to set local ${desc?.type} sdp: Called in wrong state: $signaling")
        }
        local = desc
        changeSignaling(next)
        sdpObserver.onSetSuccess()
        // Reports a single loopback host candidate on a port from 40000 to 59999, with no STUN or
        // TURN, while WebRTC gathers from the device's network interfaces.
        if (!gathered) {
            gathered = true
            observer.onIceGatheringChange(IceGatheringState.GATHERING)
            val port = 40000 + random.nextInt(20000)
            observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 $port typ host generation 0 ufrag $ufrag"))
            observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        }
        checkConnected()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, desc: SessionDescription?) {
        val next = desc?.let { nextState(it.type, local = false) }
        if (desc == null || next == null || !desc.description.startsWith("v=0")) {
            return sdpObserver.onSetFailure("Failed to set remote ${desc?.type} sdp: Called in wrong state: $signaling")
        }
        remote = desc
        changeSignaling(next)
        sdpObserver.onSetSuccess()
        // Each kind the other side sends shows up once, as a new remote track.
        for (kind in sendingKinds(desc.description)) {
            if (!announcedKinds.add(kind)) continue
            val track = if (kind == "video") VideoTrack("remote_video") else AudioTrack("remote_audio")
            observer.onAddTrack(RtpReceiver(track), arrayOf(MediaStream("remote")))
        }
        checkConnected()
    }

    fun addIceCandidate(candidate: IceCandidate?): Boolean {
        if (candidate == null || remote == null || !candidate.sdp.startsWith("candidate:")) return false
        remoteCandidates += candidate
        checkConnected()
        return true
    }

    fun close() {
        if (signaling == SignalingState.CLOSED) return
        changeSignaling(SignalingState.CLOSED)
        changeIce(IceConnectionState.CLOSED)
    }

    /**
     * Only closes here, while WebRTC's dispose also frees the connection's native resources.
     */
    fun dispose() = close()

    /** The state a description of this type moves to, or null when it can't be set now. */
    private fun nextState(type: SessionDescription.Type, local: Boolean): SignalingState? = when {
        // A new offer may also replace one of the same side that is still waiting for its answer.
        type == SessionDescription.Type.OFFER && signaling in setOf(SignalingState.STABLE, if (local) SignalingState.HAVE_LOCAL_OFFER else SignalingState.HAVE_REMOTE_OFFER) ->
            if (local) SignalingState.HAVE_LOCAL_OFFER else SignalingState.HAVE_REMOTE_OFFER
        type == SessionDescription.Type.ANSWER && signaling == (if (local) SignalingState.HAVE_REMOTE_OFFER else SignalingState.HAVE_LOCAL_OFFER) ->
            SignalingState.STABLE
        else -> null
    }

    private fun changeSignaling(state: SignalingState) {
        signaling = state
        observer.onSignalingChange(state)
    }

    private fun changeIce(state: IceConnectionState) {
        ice = state
        observer.onIceConnectionChange(state)
    }

    private fun checkConnected() {
        // Goes straight to CONNECTED with no connectivity check, while WebRTC connects only after
        // ICE checks succeed.
        if (ice != IceConnectionState.NEW || local == null || remote == null || remoteCandidates.isEmpty()) return
        changeIce(IceConnectionState.CHECKING)
        changeIce(IceConnectionState.CONNECTED)
    }

    private fun writeSdp(kinds: List<String>, setup: String): String {
        val lines = mutableListOf(
            "v=0", "o=- $session ${version++} IN IP4 127.0.0.1", "s=-", "t=0 0",
            "a=group:BUNDLE ${kinds.indices.joinToString(" ")}",
        )
        kinds.forEachIndexed { mid, kind ->
            val track = tracks.firstOrNull { it.first.kind == kind }
            lines += if (kind == "audio") "m=audio 9 UDP/TLS/RTP/SAVPF 111" else "m=video 9 UDP/TLS/RTP/SAVPF 96"
            lines += listOf("c=IN IP4 0.0.0.0", "a=ice-ufrag:$ufrag", "a=ice-pwd:$pwd", "a=setup:$setup", "a=mid:$mid")
            lines += if (track != null) listOf("a=sendrecv", "a=msid:${track.second} ${track.first.id}") else listOf("a=recvonly")
            lines += if (kind == "audio") "a=rtpmap:111 opus/48000/2" else "a=rtpmap:96 VP8/90000"
        }
        return lines.joinToString("\r\n", postfix = "\r\n")
    }

    private companion object {
        val random = SecureRandom()

        fun token(length: Int) = (1..length).map { "abcdefghijklmnopqrstuvwxyz0123456789+/"[random.nextInt(38)] }.joinToString("")

        fun mediaKinds(sdp: String) = sdp.lines().filter { it.startsWith("m=") }.map { it.removePrefix("m=").substringBefore(' ') }

        /** The kinds whose m= section says the other side sends (sendrecv or sendonly). */
        fun sendingKinds(sdp: String) = sdp.split("\nm=").drop(1)
            .filter { "a=sendrecv" in it || "a=sendonly" in it }
            .map { it.substringBefore(' ') }
    }
}
