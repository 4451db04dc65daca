/*
 * With a selection active, toggles the photo's id in it; otherwise it opens the photo viewer on
 * the target given at construction.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.NativeMessageDto

private class PhotoOpenOrSelect(
        private val photo: NativeMessageDto,
        private val pTarget: NativePhotoTarget,
        private val selectedMessageIds: MutableState<Set<Int>>,
        private val showBulkDeleteConfirm: MutableState<Boolean>,
        private val photoViewerTarget: MutableState<NativePhotoTarget?>
) : () -> Unit {
    override fun invoke() {
        if (selectedMessageIds.value.isNotEmpty()) {
            // Toggle this photo in the current selection
            val next = selectedMessageIds.value.toMutableSet()
            if (!next.add(photo.id)) next.remove(photo.id)
            selectedMessageIds.value = next
            // Removing the last selected id ends selection mode, so the bulk-delete confirmation
            // is switched off as well, since nothing is left to delete.
            if (next.isEmpty()) showBulkDeleteConfirm.value = false
        } else {
            photoViewerTarget.value = pTarget
        }
    }
}
