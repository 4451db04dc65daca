/*
 * Lets a vertical swipe step through posts in the viewer. Drag deltas accumulate in
 * viewerVerticalDrag from zero. On release, the total decides whether viewerPost moves to a
 * neighboring post. The offset is zeroed again on end or cancel, so each drag starts fresh.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import app.sinfiltro.nativeapp.data.PostDto

private suspend fun PointerInputScope.detectViewerDragGestures(
    currentPostIndex: Int,
    posts: List<PostDto>,
    viewerCommentSheetOpen: MutableState<Boolean>,
    viewerVerticalDrag: MutableFloatState,
    viewerPost: MutableState<PostDto?>
) {
    // No gesture is detected while the comment sheet is open, when the current post is absent from
    // the list (index below zero), or with fewer than two posts. These values are read once, when
    // detection starts.
    if (viewerCommentSheetOpen.value || currentPostIndex < 0 || posts.size <= 1) return
    detectVerticalDragGestures(
        onDragStart = {
            viewerVerticalDrag.floatValue = 0f
        },
        onDragEnd = {
            // A drag past the threshold moves to the next (up) or previous (down) post.
            val threshold = 90.dp.toPx()
            when {
                // A negative total means an upward swipe. For example, at density 2 the threshold
                // is 180 px, so a total of -200 px at index 3 of 10 posts shows posts[4], while at
                // the last index nothing changes.
                viewerVerticalDrag.floatValue < -threshold && currentPostIndex < posts.lastIndex -> viewerPost.value = posts[currentPostIndex + 1]
                // Totals within the threshold either way, such as 50 px, leave the current post in
                // place.
                viewerVerticalDrag.floatValue > threshold && currentPostIndex > 0 -> viewerPost.value = posts[currentPostIndex - 1]
            }
            viewerVerticalDrag.floatValue = 0f
        },
        onDragCancel = {
            viewerVerticalDrag.floatValue = 0f
        },
        onVerticalDrag = { change, dragAmount ->
            change.consume()
            viewerVerticalDrag.floatValue = viewerVerticalDrag.floatValue + dragAmount
        }
    )
}
