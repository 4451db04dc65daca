/*
 * Clears playback state and tears down a MediaPlayer when the enclosing DisposableEffect is
 * disposed.
 */
package app.sinfiltro.nativeapp

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import java.util.concurrent.atomic.AtomicBoolean

internal fun DisposableEffectScope.PlayerDisposable(playbackActive: AtomicBoolean, playing: MutableState<Boolean>, player: MediaPlayer?): DisposableEffectResult = onDispose {
    // Both flags are cleared before any player call, so they end false even if a player call
    // fails.
    playbackActive.set(false)
    playing.value = false
    // Each player call is guarded separately; with a null player all three are skipped.
    runCatching { player?.setOnCompletionListener(null) }
    runCatching { player?.stop() }
    runCatching { player?.release() }
}
