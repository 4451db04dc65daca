/*
 * The call screens, drawn as full-screen dialogs above any page. NativeCallScreen creates one
 * NativeCallEngine for the call and disposes it with the screen (CallEngineDisposable); once the
 * microphone (and, for a video call, the camera) is granted, here or through the permission
 * prompt, it dials the peer or accepts the incoming call through startCallAfterPermission. It shows
 * the engine's status, the elapsed time once connected, and the in-call buttons: microphone,
 * speaker, camera, switch camera, record and hang up; an ended call closes after a moment.
 * NativeIncomingCallHost polls for a call ringing for the signed-in user and offers to answer it
 * (the call screen then accepts it) or reject it.
 */
package app.sinfiltro.nativeapp

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val CallBackground = Color(0xFF101418)

@Composable
internal fun NativeCallScreen(peerId: Int, peerName: String, incomingId: Int, withVideo: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val callEngine = remember { NativeCallEngine(context, scope) }
    DisposableEffect(callEngine) { CallEngineDisposable(callEngine) }
    val state by callEngine.state.collectAsState()
    val remoteVideo by callEngine.remoteVideo.collectAsState()
    val peerUserIdState = remember { mutableIntStateOf(peerId) }
    val permissions = listOfNotNull(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA.takeIf { withVideo })
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (permissions.all { granted[it] == true }) {
            scope.launch { startCallAfterPermission(incomingId, callEngine, withVideo, peerUserIdState) }
        } else {
            callEngine.reportError(if (withVideo) "Permite el micrófono y la cámara para la videollamada." else "Permite el micrófono para llamar.")
        }
    }
    LaunchedEffect(Unit) {
        val missing = permissions.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) startCallAfterPermission(incomingId, callEngine, withVideo, peerUserIdState)
        else permissionLauncher.launch(permissions.toTypedArray())
    }
    // An ended call (hung up here, by the other side, or refused) stays readable for a moment.
    LaunchedEffect(state.ended) {
        if (state.ended) {
            delay(1500)
            onClose()
        }
    }
    Dialog(onDismissRequest = { }, properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnClickOutside = false)) {
        Column(
            Modifier.fillMaxSize().background(CallBackground).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))
            Text(peerName.ifBlank { "Usuario" }, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(state.status, color = Color(0xFFB0BEC5), fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp))
            if (state.connected) {
                Text("%02d:%02d".format(state.elapsedSeconds / 60, state.elapsedSeconds % 60), color = Color.White, modifier = Modifier.padding(top = 4.dp))
            }
            // No frames are drawn here: the boxes tell which video is on.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    if (remoteVideo != null) Text("Vídeo de ${peerName.ifBlank { "Usuario" }}", color = Color.White)
                    if (state.video) Text("Tu cámara está activa", color = Color(0xFFB0BEC5))
                    if (state.recording) Text("● Grabando", color = Red)
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                CallButton(if (state.muted) Icons.Filled.MicOff else Icons.Filled.Mic, if (state.muted) "Activar micrófono" else "Silenciar", state.muted) {
                    callEngine.toggleMicrophone()
                }
                CallButton(Icons.AutoMirrored.Filled.VolumeUp, "Altavoz", state.speaker) { callEngine.toggleSpeaker() }
                CallButton(if (state.video) Icons.Filled.VideocamOff else Icons.Filled.Videocam, if (state.video) "Desactivar cámara" else "Activar cámara", state.video) {
                    scope.launch { toggleVideoReportingErrors(callEngine) }
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                CallButton(Icons.Filled.Cameraswitch, "Cambiar cámara", false) { callEngine.switchCamera() }
                CallButton(Icons.Filled.FiberManualRecord, if (state.recording) "Detener grabación" else "Grabar", state.recording) {
                    callEngine.toggleRecording()
                }
                CallButton(Icons.Filled.CallEnd, "Colgar", true, Red) {
                    if (!state.ended) scope.launch { callEngine.hangUp() }
                }
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

@Composable
private fun CallButton(icon: ImageVector, label: String, active: Boolean, tint: Color = Color.White, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(
            onClick = onClick,
            modifier = Modifier.size(60.dp).background(if (active) tint.copy(alpha = 0.35f) else Color(0x33FFFFFF), CircleShape),
        ) { Icon(icon, label, tint = tint) }
        Text(label, color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * While someone is signed in, asks every few seconds whether a call is ringing for them (not while
 * one is answered); a call that stops ringing, e.g. hung up by the caller, leaves the screen. Rejecting tells the server, which ends the call for
 * the caller too; answering opens the call screen, which accepts it.
 */
@Composable
internal fun NativeIncomingCallHost(userId: Int) {
    val scope = rememberCoroutineScope()
    val ringing = remember { mutableStateOf<NativeIncomingCall?>(null) }
    val answered = remember { mutableStateOf<NativeIncomingCall?>(null) }
    LaunchedEffect(userId) {
        while (true) {
            if (answered.value == null) ringing.value = runCatching { NativeCallApi.incoming() }.getOrNull()
            delay(3000)
        }
    }
    answered.value?.let { call ->
        NativeCallScreen(call.callerId, call.name, call.id, call.type == "video") { answered.value = null }
    }
    val call = ringing.value ?: return
    Dialog(onDismissRequest = { }, properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnClickOutside = false)) {
        Column(
            Modifier.fillMaxSize().background(CallBackground).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(if (call.type == "video") "Videollamada entrante" else "Llamada entrante", color = Color(0xFFB0BEC5), fontSize = 16.sp)
            Text(call.name, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
            Spacer(Modifier.height(64.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                CallButton(Icons.Filled.CallEnd, "Rechazar", true, Red) {
                    ringing.value = null
                    scope.launch { runCatching { NativeCallApi.reject(call.id) } }
                }
                CallButton(Icons.Filled.Call, "Contestar", true, Color(0xFF2E7D32)) {
                    ringing.value = null
                    answered.value = call
                }
            }
        }
    }
}
