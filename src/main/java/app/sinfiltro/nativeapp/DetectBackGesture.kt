/*
 * onDragStart decides whether a drag counts, onHorizontalDrag sums its signed deltas, and
 * onDragEnd compares the sum with the threshold; onDragCancel resets without navigating.
 */
package app.sinfiltro.nativeapp

import androidx.activity.ComponentActivity
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// A drag that starts at the left edge on a native page and passes the threshold triggers back navigation.
suspend fun PointerInputScope.detectBackGesture(
    backGestureEdgePx: Float,
    nativePage: MutableState<String?>,
    backGestureThresholdPx: Float,
    activity: ComponentActivity?
) {
    // These are shared by the callbacks and reset on every start, cancel and end, so no distance
    // carries over into the next drag.
    var startedAtEdge = false
    var dragDistance = 0f
    detectHorizontalDragGestures(
        onDragStart = { offset ->
            startedAtEdge = nativePage.value != null && offset.x <= backGestureEdgePx
            dragDistance = 0f
        },
        onHorizontalDrag = { _, delta ->
            if (startedAtEdge) dragDistance += delta
        },
        onDragCancel = {
            startedAtEdge = false
            dragDistance = 0f
        },
        onDragEnd = {
            if (startedAtEdge && dragDistance >= backGestureThresholdPx) {
                // Leftward movement subtracts, so with a threshold of 100, drags of +80 then -30
                // sum to 50 and do not trigger. A null activity skips the back press.
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
            startedAtEdge = false
            dragDistance = 0f
        }
    )
}
