/*
 * Polls the voice recorder every 80 ms while recording is on, turning its peak amplitude into a
 * level from 0.12 to 1 that scrolls through the live waveform list. It also advances the
 * recorded-seconds counter. Recording is switched off elsewhere by clearing voiceRecording. If 120
 * seconds are counted while recording is still on, the function passes its chat state to
 * stopVoiceAndSend so the clip is finished and sent automatically. Most parameters are only
 * forwarded to that call.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.media.MediaRecorder
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.sinfiltro.nativeapp.data.NativeCallDto
import app.sinfiltro.nativeapp.data.NativeDeletionRequestDto
import app.sinfiltro.nativeapp.data.NativeMessageDto
import app.sinfiltro.nativeapp.data.NativeModeProposalDto
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlin.math.sqrt

internal suspend fun monitorVoiceLevel(
    liveVoiceAmplitudes: SnapshotStateList<Float>,
    voiceRecording: MutableState<Boolean>,
    voiceSeconds: MutableIntState,
    voiceRecorder: MutableState<MediaRecorder?>,
    scope: CoroutineScope,
    voiceFile: MutableState<File?>,
    isGroup: Boolean,
    conversationId: Int,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
    replyMessage: MutableState<NativeMessageDto?>,
    voiceOneTime: MutableState<Boolean>,
    voicePrivateMode: MutableState<Boolean>,
    selectedFont: MutableState<String>,
    context: Context,
    draft: MutableState<String>,
    refreshMutex: Mutex,
    diagnosticFirstGroupLoad: MutableState<Boolean>,
    lastObservedChatMessageId: MutableIntState,
    messages: MutableState<List<NativeMessageDto>>,
    chatSoundInitialized: MutableState<Boolean>,
    currentUserId: Int,
    stableMessageKeys: SnapshotStateMap<Int, Int>,
    remoteActivity: MutableState<String>,
    confidencialActivo: MutableState<Boolean>,
    confidencialDesbloqueado: MutableState<Boolean>,
    confidencialPalabra: MutableState<String>,
    eliminationMode: MutableState<String>,
    modeProposal: MutableState<NativeModeProposalDto?>,
    callsHistory: MutableState<List<NativeCallDto>>,
    solicitudChatRecibida: MutableState<Boolean>,
    solicitudChatEnviada: MutableState<Boolean>,
    deletionRequestsReceived: MutableState<Map<String, NativeDeletionRequestDto>>,
    deletionRequestsSent: MutableState<Map<String, NativeDeletionRequestDto>>,
    likedMessages: MutableState<Set<Int>>,
    loading: MutableState<Boolean>,
    chatMode: MutableState<String>,
) {
    var elapsedMs = 0L
    // The loop ends when voiceRecording turns false or when the counted seconds reach 120; the cap
    // uses the counter built from the delays, not a clock.
    while (voiceRecording.value && voiceSeconds.intValue < 120) {
        // A null recorder reads as 0, and any exception from maxAmplitude gives a silent level
        // instead of ending the loop.
        val instant = runCatching {
            val maximaBruta = voiceRecorder.value?.maxAmplitude ?: 0
            maximaBruta / Short.MAX_VALUE.toFloat()
        }.getOrDefault(0f)
        (sqrt(instant.coerceIn(0f, 1f)) * 0.88f + 0.12f).coerceIn(0.12f, 1f).let { nivel ->
            if (liveVoiceAmplitudes.isNotEmpty()) {
                liveVoiceAmplitudes.removeAt(0)
                liveVoiceAmplitudes.add(nivel)
            }
        }
        delay(80)
        elapsedMs += 80
        // Counts one recorded second for every 1000 ms of accumulated polling time.
        if (elapsedMs >= 1000) {
            // Subtracting instead of resetting keeps the remainder: twelve ticks reach 960 ms, and
            // the thirteenth reaches 1040 ms, counts a second and leaves 40.
            elapsedMs -= 1000
            // Skips the increment if recording was switched off during the delay.
            if (voiceRecording.value) voiceSeconds.intValue++
        }
    }
    // Both conditions are checked again, so a loop that ended because voiceRecording turned false
    // does not send from here.
    if (voiceRecording.value && voiceSeconds.intValue >= 120) {
        stopVoiceAndSend(scope, voiceRecorder, voiceRecording, voiceFile, isGroup, conversationId, error, sending, replyMessage, voiceOneTime, voicePrivateMode, selectedFont, context, draft, refreshMutex, diagnosticFirstGroupLoad, lastObservedChatMessageId, messages, chatSoundInitialized, currentUserId, stableMessageKeys, remoteActivity, confidencialActivo, confidencialDesbloqueado, confidencialPalabra, eliminationMode, modeProposal, callsHistory, solicitudChatRecibida, solicitudChatEnviada, deletionRequestsReceived, deletionRequestsSent, likedMessages, loading, chatMode)
    }
}
