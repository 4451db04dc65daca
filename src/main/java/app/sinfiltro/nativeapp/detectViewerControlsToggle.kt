/*
 * Flips viewerControlsVisible on every single tap, so successive taps alternate between showing
 * and hiding the viewer controls.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectViewerControlsToggle(
    viewerControlsVisible: MutableState<Boolean>
) {
    detectTapGestures(onTap = {
        viewerControlsVisible.value = !viewerControlsVisible.value
    })
}
