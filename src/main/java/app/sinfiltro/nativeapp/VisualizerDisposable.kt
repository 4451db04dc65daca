/*
 * Releases a Visualizer held in a mutable reference when the enclosing DisposableEffect leaves
 * composition.
 */
package app.sinfiltro.nativeapp

import android.media.audiofx.Visualizer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import java.util.concurrent.atomic.AtomicReference

internal fun DisposableEffectScope.VisualizerDisposable(visualizer: AtomicReference<Visualizer?>): DisposableEffectResult = onDispose {
    // Each step is wrapped separately, so a throwing call does not skip the later ones; a null
    // visualizer skips all three.
    runCatching { visualizer.get()?.setDataCaptureListener(null, 0, false, false) }
    runCatching { visualizer.get()?.setEnabled(false) }
    runCatching { visualizer.get()?.release() }
}
