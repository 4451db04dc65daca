/*
 * Runs one audio or video call at a time over WebRTC, using NativeCallApi polling as its signaling
 * channel. startOutgoing or acceptIncoming records the call id and role, builds the peer
 * connection and tracks in setupRtc, then starts the polling loop. That loop reads the server call
 * status and queued signals. It lets the caller send its offer once the status is "contestada" and
 * feeds offers, answers and ICE candidates into processSignal. Observer callbacks, the loop and
 * the public toggles all write the shared _state flow, and the loop stops once ended is set.
 * release tears down a call and may run more than once; dispose also frees the EGL context.
 */
package app.sinfiltro.nativeapp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

class NativeCallEngine(
    context: Context,
    private val scope: CoroutineScope,
) {
    private val appContext = context.applicationContext
    /**
     * Not cached: every access fetches the system service again from the application context.
     */
    private val audioManager: AudioManager
        get() = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val _state = MutableStateFlow(NativeCallUiState())
    val state: StateFlow<NativeCallUiState> = _state.asStateFlow()
    private val _remoteVideo = MutableStateFlow<VideoTrack?>(null)
    val remoteVideo: StateFlow<VideoTrack?> = _remoteVideo.asStateFlow()
    private val _localVideo = MutableStateFlow<VideoTrack?>(null)
    val localVideo: StateFlow<VideoTrack?> = _localVideo.asStateFlow()
    /**
     * Created lazily by the first reader, such as the camera texture helper. release leaves it
     * alive across calls, and only dispose releases it.
     */
    val eglBase by lazy { EglBase.create() }

    /**
     * Zero means no active call. The polling loop runs only while this is positive, and hangUp
     * skips the server finish call at zero.
     */
    internal var callId = 0
        private set
    private var caller = false
    private var requestedVideo = false
    /**
     * Tells whether the server has been told this call uses video. The polling check that sends
     * setVideo also requires caller, so only a caller that asked for video sends it.
     */
    private var videoTypeSent = false
    /**
     * Guards createOffer so the initial offer goes out once per setup, even though every poll
     * passes the "contestada" check.
     */
    private var offerSent = false
    /**
     * Chooses between adding an incoming ICE candidate directly and queuing it in pendingIce,
     * since candidates need a remote description first.
     */
    private var remoteDescriptionSet = false
    /**
     * Makes release run its teardown once. setupRtc clears it so the next call can be released
     * again.
     */
    private var released = false
    /**
     * Set to elapsedRealtime at each ICE CONNECTED or COMPLETED. Zero means not yet connected, and
     * elapsedSeconds is only updated when this is positive.
     */
    private var connectedAt = 0L
    private var pollingJob: Job? = null
    private val pendingIce = ArrayList<IceCandidate>()

    private var factory: PeerConnectionFactory? = null
    private var audioModule: JavaAudioDeviceModule? = null
    private var peer: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null

    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var recordingStartedAt = 0L

    suspend fun startOutgoing(peerId: Int, withVideo: Boolean) {
        _state.value = NativeCallUiState(status = "Llamando...")
        // The server call id is obtained before anything else because every signal sent later is
        // tagged with callId. The offer itself is created by the polling loop after the callee
        // answers.
        callId = NativeCallApi.createOutgoing(peerId)
        caller = true
        requestedVideo = withVideo
        videoTypeSent = false
        setupRtc(withVideo)
        startPolling()
        _state.value = _state.value.copy(status = "Llamando...")
    }

    suspend fun acceptIncoming(incomingId: Int, withVideo: Boolean) {
        // A fresh state, as startOutgoing makes, so an earlier call's ended flag can't stop the
        // polling.
        _state.value = NativeCallUiState(status = "Conectando audio...")
        callId = incomingId
        caller = false
        requestedVideo = withVideo
        videoTypeSent = withVideo
        // The call is accepted on the server before the peer connection exists. The caller's offer
        // arrives later through polling, and processSignal answers it.
        NativeCallApi.accept(incomingId)
        setupRtc(withVideo)
        startPolling()
        _state.value = _state.value.copy(status = "Conectando audio...")
    }

    /**
     * Resets the per-call flags and the candidate queue before building a fresh factory and peer
     * connection, so a new call inherits nothing from the last one. It throws if the peer
     * connection cannot be created. Audio is always added, and video only when withVideo is true.
     */
    private fun setupRtc(withVideo: Boolean) {
        released = false
        offerSent = false
        remoteDescriptionSet = false
        pendingIce.clear()
        connectedAt = 0L
        initializeWebRtc(appContext)
        val module = JavaAudioDeviceModule.builder(appContext).createAudioDeviceModule()
        audioModule = module
        factory = PeerConnectionFactory.builder().setAudioDeviceModule(module).createPeerConnectionFactory()
        val servers = listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
        )
        // Unified Plan matches the addTrack calls below, which attach single tracks with a stream
        // id. Continual gathering keeps producing candidates after network changes, and each one
        // is posted as an "ice" signal.
        val config = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        peer = factory?.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit
            // Maps ICE states to status text. CONNECTED or COMPLETED restamps connectedAt, so
            // after a DISCONNECTED and a reconnect the elapsed counter starts again from zero.
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                when (state) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED -> {
                        connectedAt = SystemClock.elapsedRealtime()
                        _state.value = _state.value.copy(status = "Llamada conectada", connected = true)
                    }
                    PeerConnection.IceConnectionState.CHECKING -> _state.value =
                        _state.value.copy(status = "Conectando audio...")
                    PeerConnection.IceConnectionState.DISCONNECTED -> _state.value =
                        _state.value.copy(status = "Conexión temporalmente perdida...")
                    PeerConnection.IceConnectionState.FAILED -> _state.value =
                        _state.value.copy(status = "No se pudo conectar. Comprueba la red.")
                    else -> Unit
                }
            }
            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit
            // Serializes each candidate with the same keys the "ice" branch of processSignal
            // reads. It sends from a new coroutine, so the observer callback returns without
            // waiting for the network.
            override fun onIceCandidate(candidate: IceCandidate?) {
                candidate ?: return
                val json = JSONObject()
                    .put("candidate", candidate.sdp)
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex)
                    .toString()
                scope.launch { sendIceCandidate(json) }
            }
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
            override fun onAddStream(stream: MediaStream?) = Unit
            override fun onRemoveStream(stream: MediaStream?) = Unit
            override fun onDataChannel(channel: DataChannel?) = Unit
            override fun onRenegotiationNeeded() = Unit
            // Audio receivers are ignored here. Only a remote video track is exposed through
            // remoteVideo.
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                val track = receiver?.track() as? VideoTrack ?: return
                _remoteVideo.value = track
                _state.value = _state.value.copy(status = "Audio y vídeo conectados")
            }
        }) ?: error("No se pudo iniciar WebRTC.")

        // The non-null assertions hold because the elvis above has already thrown if the peer
        // connection was not created.
        audioSource = factory!!.createAudioSource(MediaConstraints())
        audioTrack = factory!!.createAudioTrack("SF_AUDIO", audioSource)
        peer!!.addTrack(audioTrack, listOf("SF_CALL_STREAM"))
        if (withVideo) createVideoTrack(true)
        // Enters communication mode with the speakerphone off. toggleSpeaker changes the route
        // later, and release restores MODE_NORMAL.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = false
        _state.value = _state.value.copy(
            status = if (withVideo) "Activando cámara..." else "Preparando llamada...",
            video = withVideo,
        )
    }

    /**
     * Returns false with no side effects when a track already exists or the factory or peer is
     * gone. toggleVideo relies on this to choose between restarting the camera and renegotiating.
     * It prefers the first front-facing camera, falls back to any camera, and throws if none
     * exists or the capturer cannot be made.
     */
    private fun createVideoTrack(initiallyEnabled: Boolean): Boolean {
        if (videoTrack != null) return false
        val currentFactory = factory ?: return false
        val currentPeer = peer ?: return false
        val enumerator = Camera2Enumerator(appContext)
        val cameraName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
            ?: error("No se encontró una cámara disponible.")
        capturer = enumerator.createCapturer(cameraName, null)
            ?: error("No se pudo abrir la cámara.")
        textureHelper = SurfaceTextureHelper.create("SF-Camera", eglBase.eglBaseContext)
        videoSource = currentFactory.createVideoSource(false)
        capturer!!.initialize(textureHelper, appContext, videoSource!!.getCapturerObserver())
        videoTrack = currentFactory.createVideoTrack("SF_VIDEO", videoSource)
        // When initiallyEnabled is false the track is attached but sends nothing until startCamera
        // runs.
        videoTrack!!.setEnabled(initiallyEnabled)
        currentPeer.addTrack(videoTrack, listOf("SF_CALL_STREAM"))
        _localVideo.value = videoTrack
        if (initiallyEnabled) startCamera()
        _state.value = _state.value.copy(video = initiallyEnabled)
        return true
    }

    private fun startCamera() {
        // Capture failures are swallowed, and the track is enabled regardless.
        runCatching { capturer?.startCapture(640, 480, 24) }
        videoTrack?.setEnabled(true)
    }

    /**
     * Reached only by the caller from polling. The local description is set before sending.
     * offerSent is set only after the send returns, so a failing send leaves it false and the next
     * poll tries again.
     */
    private suspend fun createOffer() {
        val currentPeer = peer ?: return
        if (offerSent) return
        val offer = currentPeer.createSdp(true)
        currentPeer.setSdp(true, offer)
        NativeCallApi.sendSignal(
            callId,
            "offer",
            JSONObject().put("type", "offer").put("sdp", offer.description).toString(),
        )
        offerSent = true
        _state.value = _state.value.copy(status = "Llamando...")
    }

    private suspend fun processSignal(type: String, data: JSONObject) {
        val currentPeer = peer ?: return
        when (type) {
            "offer" -> {
                // Offers are applied only in STABLE state, and any other offer is dropped.
                if (currentPeer.signalingState() != PeerConnection.SignalingState.STABLE) return
                val sdp = data.optString("sdp")
                val hasCamera = ContextCompat.checkSelfPermission(
                    appContext,
                    Manifest.permission.CAMERA,
                ) == PackageManager.PERMISSION_GRANTED
                // An incoming offer counts as video if its SDP text contains an "m=video" line. In
                // that case, with camera permission and no local track yet, this side adds its
                // camera before answering so the answer carries video too.
                if (sdp.contains("m=video") && hasCamera && videoTrack == null) createVideoTrack(true)
                val description = SessionDescription(SessionDescription.Type.OFFER, sdp)
                currentPeer.setSdp(false, description)
                remoteDescriptionSet = true
                // Iterates a copy so the queue can be cleared afterwards. A candidate that fails
                // to add is skipped.
                pendingIce.toList().forEach { runCatching { currentPeer.addIceCandidate(it) } }
                pendingIce.clear()
                val answer = currentPeer.createSdp(false)
                currentPeer.setSdp(true, answer)
                NativeCallApi.sendSignal(
                    callId,
                    "answer",
                    JSONObject().put("type", "answer").put("sdp", answer.description).toString(),
                )
                _state.value = _state.value.copy(status = "Conectando audio...")
            }
            "answer" -> {
                // Applied by whichever side has its own offer outstanding (HAVE_LOCAL_OFFER): the
                // caller's first offer, or either side's video renegotiation. Answers in any other
                // state are dropped.
                if (currentPeer.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return
                currentPeer.setSdp(
                    false,
                    SessionDescription(SessionDescription.Type.ANSWER, data.optString("sdp")),
                )
                remoteDescriptionSet = true
                pendingIce.toList().forEach { runCatching { currentPeer.addIceCandidate(it) } }
                pendingIce.clear()
            }
            "ice" -> {
                // optString returns the text "null" for a JSON null, so that text is mapped back
                // to a real null mid.
                val mid = data.optString("sdpMid").takeUnless { it == "null" }
                val candidate = IceCandidate(mid, data.optInt("sdpMLineIndex"), data.optString("candidate"))
                if (remoteDescriptionSet) currentPeer.addIceCandidate(candidate) else pendingIce += candidate
            }
        }
    }

    /**
     * Cancels any earlier loop, then every 650 ms reads the status, advances the caller once the
     * call is answered and ends on a terminal status. Each cycle also drains signals and refreshes
     * the elapsed time.
     */
    private fun startPolling() {
        pollingJob?.cancel()
        pollingJob = scope.launch {
            while (isActive && callId > 0 && !_state.value.ended) {
                try {
                    val status = NativeCallApi.status(callId)
                    val call = status.optJSONObject("llamada")
                    // A failed or missing status ends the call, showing the server message when
                    // one is present.
                    if (!status.optBoolean("ok") || call == null) {
                        _state.value = _state.value.copy(
                            status = status.optString("mensaje", "Llamada no disponible"),
                            ended = true,
                        )
                        break
                    }
                    val dbState = call.optString("estado")
                    // setVideo runs before createOffer in the same cycle, so the server records
                    // video before the offer is sent.
                    if (dbState == "contestada" && caller && requestedVideo && !videoTypeSent) {
                        NativeCallApi.setVideo(callId)
                        videoTypeSent = true
                    }
                    // For example, a caller poll sees "contestada" with offerSent false and calls
                    // createOffer. From the next poll on, offerSent is true and nothing repeats.
                    if (dbState == "contestada" && caller && !offerSent) createOffer()
                    if (dbState in setOf("finalizada", "rechazada", "perdida")) {
                        // An active recording is uploaded before the ended state is published.
                        if (recorder != null) stopRecordingAndUpload()
                        _state.value = _state.value.copy(
                            status = when (dbState) {
                                "rechazada" -> "Llamada rechazada"
                                "perdida" -> "Llamada perdida"
                                else -> "Llamada finalizada"
                            },
                            ended = true,
                        )
                        break
                    }
                    val signals = NativeCallApi.receiveSignals(callId)
                    for (index in 0 until signals.length()) {
                        val item = signals.optJSONObject(index) ?: continue
                        val content = item.optJSONObject("contenido") ?: continue
                        // Signals are handled one by one. A failure in one does not skip the rest
                        // of the batch or stop the loop.
                        runCatching { processSignal(item.optString("tipo"), content) }
                    }
                    if (connectedAt > 0) {
                        // For example, connectedAt 100000 ms and a current time of 165400 ms give
                        // 65400 / 1000 = 65 seconds.
                        _state.value = _state.value.copy(
                            elapsedSeconds = ((SystemClock.elapsedRealtime() - connectedAt) / 1000).toInt(),
                        )
                    }
                } catch (e: Exception) {
                    // Errors keep the loop running. The message is shown only before connection,
                    // so a passing failure never replaces the connected status.
                    if (!_state.value.connected) {
                        _state.value = _state.value.copy(status = e.message ?: "Conectando...")
                    }
                }
                delay(650)
            }
        }
    }

    fun reportError(message: String) {
        // Sets both the visible status and the error field to the same message.
        _state.value = _state.value.copy(status = message, error = message)
    }

    fun toggleMicrophone() {
        val muted = !_state.value.muted
        // Disabling the track stops sending microphone audio while it stays attached to the peer
        // connection, so no renegotiation is needed.
        audioTrack?.setEnabled(!muted)
        _state.value = _state.value.copy(
            muted = muted,
            status = if (muted) "Micrófono silenciado" else "Micrófono activo",
        )
    }

    fun toggleSpeaker() {
        val enabled = !_state.value.speaker
        // Flips the route based on the UI flag, not on what AudioManager currently reports.
        audioManager.isSpeakerphoneOn = enabled
        _state.value = _state.value.copy(
            speaker = enabled,
            status = if (enabled) "Altavoz activo" else "Audio normal",
        )
    }

    /**
     * Enabling requires the server status to be "contestada", and otherwise throws with _state
     * unchanged. A newly created track needs renegotiateVideo before the other side sees it, while
     * an existing one is only restarted. Disabling stops capture but keeps the track attached, so
     * the next enable takes the restart path.
     */
    suspend fun toggleVideo() {
        val enable = !_state.value.video
        if (enable) {
            val status = NativeCallApi.status(callId)
            val call = status.optJSONObject("llamada")
            if (call?.optString("estado") != "contestada") {
                error("Espera a que la otra persona conteste para activar la cámara.")
            }
            val trackCreated = createVideoTrack(true)
            if (!trackCreated) startCamera()
            NativeCallApi.setVideo(callId)
            if (trackCreated) renegotiateVideo()
        } else {
            runCatching { capturer?.stopCapture() }
            videoTrack?.setEnabled(false)
        }
        _state.value = _state.value.copy(
            video = enable,
            status = if (enable) "Videollamada activa" else "Cámara desactivada",
        )
    }

    private suspend fun renegotiateVideo() {
        val currentPeer = peer ?: return
        // Outside STABLE it returns silently without sending an offer.
        if (currentPeer.signalingState() != PeerConnection.SignalingState.STABLE) return
        val offer = currentPeer.createSdp(true)
        currentPeer.setSdp(true, offer)
        NativeCallApi.sendSignal(
            callId,
            "offer",
            JSONObject().put("type", "offer").put("sdp", offer.description).toString(),
        )
    }

    fun switchCamera() {
        // Does nothing when no capturer exists, and errors from the switch are swallowed.
        runCatching { capturer?.switchCamera(null) }
    }

    fun toggleRecording() {
        // Starting needs a connected call, but stopping is always allowed.
        if (!_state.value.connected && !_state.value.recording) {
            _state.value = _state.value.copy(status = "Espera a que la llamada esté conectada para grabar.")
            return
        }
        if (_state.value.recording) {
            scope.launch { stopRecordingAndUpload() }
        } else {
            runCatching {
                // The file name combines callId with the start time in milliseconds, so several
                // recordings in one call get different names.
                val file = File(appContext.cacheDir, "sf_call_${callId}_${System.currentTimeMillis()}.m4a")
                // The Context constructor exists from API 31. Older versions use the no-argument
                // one.
                val media = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    MediaRecorder(appContext)
                } else {
                    @Suppress("DEPRECATION") MediaRecorder()
                }
                // Records the local microphone through the VOICE_COMMUNICATION source as AAC in an
                // MPEG-4 file at 96 kbps and 44.1 kHz.
                media.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                media.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                media.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                media.setAudioEncodingBitRate(96_000)
                media.setAudioSamplingRate(44_100)
                media.setOutputFile(file.absolutePath)
                media.prepare()
                media.start()
                // The fields and recording flag are set only after start succeeds, so a failure in
                // prepare or start leaves recording false.
                recorder = media
                recordingFile = file
                recordingStartedAt = SystemClock.elapsedRealtime()
                _state.value = _state.value.copy(status = "Grabando audio del micrófono...", recording = true)
            }.onFailure { exception ->
                _state.value = _state.value.copy(
                    status = exception.message ?: "No se pudo iniciar la grabación.",
                )
            }
        }
    }

    /**
     * Clears recorder and recordingFile before its first suspension, so a second caller returns at
     * the null check. Duration is whole seconds, for example 12.9 s becomes 12. Missing or empty
     * files are not uploaded. An existing file is deleted after the upload, whether it succeeded
     * or failed.
     */
    private suspend fun stopRecordingAndUpload() {
        val media = recorder ?: return
        val file = recordingFile
        val duration = ((SystemClock.elapsedRealtime() - recordingStartedAt) / 1000).toInt()
        recorder = null
        recordingFile = null
        _state.value = _state.value.copy(status = "Guardando grabación...", recording = false)
        runCatching { media.stop() }
        runCatching { media.reset(); media.release() }
        if (file == null || !file.exists() || file.length() <= 0L) return
        runCatching { NativeCallApi.uploadRecording(callId, file, duration) }
            .onSuccess { _state.value = _state.value.copy(status = "Grabación guardada") }
            .onFailure { _state.value = _state.value.copy(status = it.message ?: "No se pudo guardar la grabación.") }
        file.delete()
    }

    suspend fun hangUp() {
        // The recording is uploaded first, while callId is still set. release later resets callId
        // to 0.
        if (recorder != null) stopRecordingAndUpload()
        if (callId > 0) NativeCallApi.finish(callId)
        _state.value = _state.value.copy(ended = true, status = "Llamada finalizada")
        release()
    }

    /**
     * Returns at once if already released. It cancels polling, then stops the recorder without
     * uploading and deletes its file. Capture, the peer connection, tracks, sources, the helper,
     * the audio module and finally the factory are disposed in that order, each guarded so one
     * failure does not stop the rest. eglBase is left alive.
     */
    fun release() {
        if (released) return
        released = true
        pollingJob?.cancel()
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        recordingFile?.delete()
        recordingFile = null
        runCatching { capturer?.stopCapture() }
        runCatching { capturer?.dispose() }
        runCatching { peer?.close() }
        runCatching { peer?.dispose() }
        runCatching { audioTrack?.dispose() }
        runCatching { audioSource?.dispose() }
        runCatching { videoTrack?.dispose() }
        runCatching { videoSource?.dispose() }
        runCatching { textureHelper?.dispose() }
        runCatching { audioModule?.release() }
        runCatching { factory?.dispose() }
        runCatching {
            audioManager.isSpeakerphoneOn = false
            audioManager.mode = AudioManager.MODE_NORMAL
        }
        _remoteVideo.value = null
        _localVideo.value = null
        peer = null
        factory = null
        audioTrack = null
        audioSource = null
        videoTrack = null
        videoSource = null
        capturer = null
        textureHelper = null
        audioModule = null
        callId = 0
    }

    /**
     * After this, eglBase must not be used again, since the lazy value stays in its released
     * state.
     */
    fun dispose() {
        release()
        runCatching { eglBase.release() }
    }

    companion object {
        @Volatile
        private var initialized = false

        private fun initializeWebRtc(context: Context) {
            if (initialized) return
            synchronized(NativeCallEngine::class.java) {
                if (initialized) return
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                        .createInitializationOptions(),
                )
                initialized = true
            }
        }
    }
}
