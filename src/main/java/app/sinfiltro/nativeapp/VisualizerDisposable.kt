/*
 * Releases a Visualizer held in a mutable reference when the enclosing DisposableEffect leaves
 * composition.
 */
package app.sinfiltro.nativeapp

import android.media.audiofx.Visualizer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import kotlin.jvm.internal.Ref

internal fun DisposableEffectScope.VisualizerDisposable(visualizer: Ref.ObjectRef<Visualizer?>): DisposableEffectResult = onDispose {
    // Each step is wrapped separately, so a throwing call does not skip the later ones; a null
    // element skips all three.
    runCatching { visualizer.element?.setDataCaptureListener(null, 0, false, false) }
    runCatching { visualizer.element?.setEnabled(false) }
    runCatching { visualizer.element?.release() }
}
