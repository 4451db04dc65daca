/*
 * Plays a chat voice message using Compose state holders that the caller owns. If a prepared,
 * non-failed player exists, it pauses, seeks, or rewinds and resumes it. Otherwise it launches a
 * coroutine that resolves the audio file, releases any earlier player, and builds a new ExoPlayer
 * whose listener updates the same state. Before anything starts, video is stopped and the player
 * registered in NativeChatAudioSession is paused, so only one voice message sounds at a time.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Pauses, resumes or seeks an already prepared player; otherwise resolves the voice file
// and builds a new player for it.
internal fun runPlaybackNow(
    scope: CoroutineScope,
    exoPlayer: MutableState<ExoPlayer?>,
    prepared: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    privateVoice: Boolean,
    playerToken: Any?,
    playing: MutableState<Boolean>,
    context: Context,
    durationMs: MutableLongState,
    progress: MutableFloatState,
    positionMs: MutableLongState,
    loading: MutableState<Boolean>,
    resolvedFile: MutableState<File?>,
    path: String,
    chatId: Int,
    messageId: Int,
    endedNotified: MutableState<Boolean>,
    onEnded: (() -> Unit)?,
    seekFraction: Float?
) {
    val currentPlayer = exoPlayer.value
    if (currentPlayer != null && prepared.value && !failed.value) {
        runCatching {
            // A tap with no seek pauses a playing message, but a seek request always goes to the
            // resume branch.
            if (currentPlayer.isPlaying && seekFraction == null) {
                currentPlayer.pause()
                if (privateVoice) NativePrivateVoiceAudioRoute.deactivate()
                playing.value = false
            } else {
                // Returning from runCatching leaves every state holder unchanged when private
                // voice is blocked or its route cannot be activated.
                if (!privateVoiceCanPlay()) return@runCatching
                if (!activatePrivateVoiceRoute(privateVoice, context)) return@runCatching
                if (seekFraction != null && durationMs.value > 0L) {
                    // With a 10000 ms duration, a fraction of 0.25 seeks to 2500 ms, and 1.4 is
                    // clamped to 1, which seeks to 10000 ms.
                    val fraction = seekFraction.coerceIn(0f, 1f)
                    val target = (durationMs.value * fraction)
                        .toLong()
                        .coerceIn(0L, durationMs.value)
                    progress.value = fraction
                    positionMs.value = target
                    currentPlayer.seekTo(target)
                } else if (durationMs.value > 0L && positionMs.value >= durationMs.value - 80L) {
                    currentPlayer.seekTo(0L)
                    positionMs.value = 0L
                    progress.value = 0f
                }
                NativeChatVideoSession.stopAll()
                // The previous owner is paused before this player takes ownership. The new
                // pauseCurrent closure captures this player and its state.
                NativeChatAudioSession.pauseCurrent?.invoke()
                NativeChatAudioSession.owner = playerToken
                NativeChatAudioSession.pauseCurrent = {
                    runCatching { if (currentPlayer.isPlaying) currentPlayer.pause() }
                    if (privateVoice) NativePrivateVoiceAudioRoute.deactivate()
                    playing.value = false
                }
                currentPlayer.play()
                playing.value = true
            }
        }.onFailure {
            failed.value = true
        }
        return
    }
    // This stops a second load from starting while one is still pending.
    if (loading.value) return

    // On the main thread, where the player is built and used, also after the file is fetched.
    scope.launchSafely(Dispatchers.Main) {
        loading.value = true
        failed.value = false
        runCatching {
            // A cached file is reused only if it still exists and is non-empty. Otherwise the file
            // is resolved again on the IO dispatcher.
            val file = resolvedFile.value
                ?.takeIf { local -> local.isFile && local.length() > 0L }
                ?: withContext(Dispatchers.IO) {
                    resolveReadyVoiceFile(context, path, chatId, messageId)
                }
            resolvedFile.value = file
            NativeChatVideoSession.stopAll()
            NativeChatAudioSession.pauseCurrent?.invoke()
            // The old player is stopped and released before the replacement is built, and errors
            // from releasing it are ignored.
            exoPlayer.value?.let { previousPlayer ->
                runCatching {
                    previousPlayer.stop()
                    previousPlayer.release()
                }
                exoPlayer.value = null
            }
            endedNotified.value = false
            prepared.value = false
            // No listener exists yet to clear loading, so it is cleared here before giving up.
            if (!activatePrivateVoiceRoute(privateVoice, context)) {
                loading.value = false
                return@runCatching
            }
            ExoPlayer.Builder(context).build().apply {
                if (privateVoice) {
                    // Passing true lets ExoPlayer handle audio focus for the voice-communication
                    // attributes.
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(C.USAGE_VOICE_COMMUNICATION)
                            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                            .build(),
                        true
                    )
                }
                setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                volume = 1f
                // The listener gets the requested seek fraction and the shared state holders, so
                // it handles work that must wait until the player is ready.
                addListener(NativeChatVoicePlayerListener(this, seekFraction, privateVoice, onEnded, prepared, loading, durationMs, progress, positionMs, playing, endedNotified, failed))
                prepare()
                playWhenReady = true
                NativeChatAudioSession.owner = playerToken
                NativeChatAudioSession.pauseCurrent = {
                    runCatching { if (isPlaying) pause() }
                    if (privateVoice) NativePrivateVoiceAudioRoute.deactivate()
                    playing.value = false
                }
                // The player is published only after it is fully configured, and prepared stays
                // false until it is set elsewhere.
                exoPlayer.value = this
            }
        }.onFailure {
            // Clearing loading while setting failed means the next call skips the fast path and
            // retries the full load.
            loading.value = false
            failed.value = true
            playing.value = false
            if (privateVoice) NativePrivateVoiceAudioRoute.deactivate()
        }
    }
}
