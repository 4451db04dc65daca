/*
 * Runs one pointer gesture in the Initial pass, before child handlers see it, and turns a
 * single-finger horizontal drag into a one-page move on the pager, launched on the viewer's scope.
 * Movement comes from summing the tracked pointer's deltas for each event. Once the horizontal
 * direction is locked, every later change is consumed, and the page decision waits until all
 * fingers lift.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs
import kotlin.math.max

internal suspend fun AwaitPointerEventScope.nativePhotoViewerSwipeGesture(
    pages: List<NativePhotoTarget>,
    pagerState: PagerState,
    viewerScope: CoroutineScope
) {
    // Follows the first pointer; only a clear single-finger horizontal swipe changes the page
    val firstDown = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val pointerId = firstDown.id
    var totalX = 0f
    var totalY = 0f
    var isHorizontalSwipe = false
    var hadMultiTouch = false
    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        val activePointers = event.changes.filter { it.pressed }
        // A second pressed pointer ends the gesture for good, so a pinch never flips the page.
        if (activePointers.size > 1) {
            hadMultiTouch = true
            break
        }
        // Stops tracking when the first pointer no longer appears in the event.
        val change: PointerInputChange = event.changes.firstOrNull { it.id == pointerId } ?: break
        val position = change.position
        val previous = change.previousPosition
        val deltaX = position.x - previous.x
        val deltaY = position.y - previous.y
        totalX += deltaX
        totalY += deltaY
        // Locks only once: the drag must pass touch slop and beat the vertical distance by 1.2x.
        // For example, totalX 30 and totalY 20 qualifies, since 30 > 24, provided the slop is
        // under 30.
        if (!isHorizontalSwipe &&
            abs(totalX) > viewConfiguration.touchSlop &&
            abs(totalX) > abs(totalY) * 1.2f
        ) {
            isHorizontalSwipe = true
        }
        if (isHorizontalSwipe) {
            // Consuming in the Initial pass means handlers that run later see these changes as
            // already consumed.
            change.consume()
        }
        if (!event.changes.any { it.pressed }) break
    }
    if (!isHorizontalSwipe || hadMultiTouch || pages.size <= 1) return
    // A negative totalX is a leftward drag and moves to the next page. The clamp keeps the index
    // in range, so at either edge targetPage equals currentPage and nothing is launched.
    val targetPage = if (totalX < 0f) {
        minOf(pagerState.currentPage + 1, pages.lastIndex)
    } else {
        max(pagerState.currentPage - 1, 0)
    }
    if (targetPage != pagerState.currentPage) {
        viewerScope.launchSafely { pagerState.animateScrollToPage(targetPage) }
    }
}
