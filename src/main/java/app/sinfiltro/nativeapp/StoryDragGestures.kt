/*
 * Maps horizontal swipes to story navigation, summing drag deltas and deciding only when the drag
 * ends.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectStoryDrag(items: List<NativeStoryItem>, storyIndex: MutableIntState, onClose: () -> Unit) {
    // Running sum of this gesture's horizontal deltas, reset after each drag end or cancel so
    // separate gestures don't add up.
    var dragDistance = 0f
    detectHorizontalDragGestures(
        onDragEnd = {
            // Swiping left moves to the next story (or closes after the last), swiping right goes back
            if (dragDistance < -55f) if (storyIndex.intValue < items.lastIndex) storyIndex.intValue += 1 else onClose()
            else if (dragDistance > 55f && storyIndex.intValue > 0) storyIndex.intValue -= 1
            dragDistance = 0f
        },
        onDragCancel = { dragDistance = 0f },
    ) { _, dragAmount -> dragDistance += dragAmount }
}
