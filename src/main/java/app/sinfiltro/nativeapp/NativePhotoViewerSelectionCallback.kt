/*
 * Callback that receives a NativePhotoTarget built elsewhere. With no selection it stores that
 * target in photoViewerTarget as given; in selection mode it ignores the target and passes msg.id
 * to toggleMessageSelection.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class NativePhotoViewerSelectionCallback(
    private val msg: NativeMessageDto,
    private val selectedMessageIds: MutableState<Set<Int>>,
    private val photoViewerTarget: MutableState<NativePhotoTarget?>,
    private val showBulkDeleteConfirm: MutableState<Boolean>
) : (NativePhotoTarget) -> Unit {
    override fun invoke(it: NativePhotoTarget) {
        if (selectedMessageIds.value.isEmpty()) {
            photoViewerTarget.value = it
        } else {
            toggleMessageSelection(selectedMessageIds, showBulkDeleteConfirm, msg.id)
        }
    }
}
