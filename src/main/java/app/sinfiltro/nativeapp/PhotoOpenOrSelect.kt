/*
 * With a selection active, toggles the photo's id in it; otherwise it opens the photo viewer on
 * the target given at construction.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class PhotoOpenOrSelect(
        private val photo: NativeMessageDto,
        private val pTarget: NativePhotoTarget,
        private val selectedMessageIds: MutableState<Set<Int>>,
        private val showBulkDeleteConfirm: MutableState<Boolean>,
        private val photoViewerTarget: MutableState<NativePhotoTarget?>
) : () -> Unit {
    override fun invoke() {
        if (selectedMessageIds.value.isNotEmpty()) {
            toggleMessageSelection(selectedMessageIds, showBulkDeleteConfirm, photo.id)
        } else {
            photoViewerTarget.value = pTarget
        }
    }
}
