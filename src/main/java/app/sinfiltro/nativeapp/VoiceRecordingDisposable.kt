/*
 * Cleanup that runs when a Compose disposable effect leaves. It stops chat media, ends group calls
 * and tears down any voice recording held in the shared state.
 */
package app.sinfiltro.nativeapp

import android.media.MediaRecorder

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import java.io.File

// Al salir de la pantalla: pausa el audio, detiene el vídeo y libera la grabación de voz en curso
class VoiceRecordingDisposable(
    private val isGroup: Boolean,
    private val conversationId: Int,
    private val voiceRecordingState: MutableState<Boolean>,
    private val voiceRecorderState: MutableState<MediaRecorder?>,
    private val voiceFileState: MutableState<File?>
) : DisposableEffectResult {
    override fun dispose() {
        NativeChatAudioSession.pauseAll()
        NativeChatVideoSession.stopAll()
        if (isGroup) SinFiltroProcessScope.scope.launchSafely { callEndAllForConversation(conversationId) }
        voiceRecordingState.value = false
        // Stop has its own try block, so a failing stop, for example on a recorder that never
        // started, still lets reset and release run.
        try { voiceRecorderState.value?.stop() } catch (_: Exception) {}
        try {
            voiceRecorderState.value?.reset()
            voiceRecorderState.value?.release()
        } catch (_: Exception) {}
        voiceRecorderState.value = null
        voiceFileState.value?.delete()
        voiceFileState.value = null
    }
}
