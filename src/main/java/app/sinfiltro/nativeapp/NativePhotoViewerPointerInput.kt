/*
 * Attaches the viewer's swipe handling to a pointer input scope and restarts the detector for each
 * new gesture, so every touch sequence is judged on its own.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

internal suspend fun PointerInputScope.nativePhotoViewerPointerInput(
pages: List<NativePhotoTarget>,
    pagerState: PagerState,
    viewerScope: CoroutineScope
) {
awaitEachGesture {
        nativePhotoViewerSwipeGesture(pages, pagerState, viewerScope)
}
}
