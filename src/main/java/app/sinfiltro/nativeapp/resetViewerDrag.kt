/*
 * Returns the viewer to rest. It zeroes the vertical drag offset, then collapses the viewer and
 * closes its comment sheet.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

private suspend fun resetViewerDrag(
    viewerVerticalDrag: MutableFloatState,
    viewerExpanded: MutableState<Boolean>,
    viewerCommentSheetOpen: MutableState<Boolean>
) {
    viewerVerticalDrag.floatValue = 0f
    viewerExpanded.value = false
    viewerCommentSheetOpen.value = false
}
