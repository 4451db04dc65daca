/*
 * Handles a tap on a photo message. While a multi-selection is active, the tap toggles the photo's
 * id in it; otherwise the photo becomes the selected message.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class PhotoTapHandler(
        private val photo: NativeMessageDto,
        private val selectedMessageIds: MutableState<Set<Int>>,
        private val showBulkDeleteConfirm: MutableState<Boolean>,
        private val selectedMessage: MutableState<NativeMessageDto?>
) : () -> Unit {
    override fun invoke() {
        if (selectedMessageIds.value.isNotEmpty()) {
            toggleMessageSelection(selectedMessageIds, showBulkDeleteConfirm, photo.id)
        } else {
            selectedMessage.value = photo
        }
    }
}
