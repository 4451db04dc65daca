/*
 * Handles a tap on a photo message. While a multi-selection is active, the tap toggles the photo's
 * id in it; otherwise the photo becomes the selected message.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.NativeMessageDto

private class PhotoTapHandler(
        private val photo: NativeMessageDto,
        private val selectedMessageIds: MutableState<Set<Int>>,
        private val showBulkDeleteConfirm: MutableState<Boolean>,
        private val selectedMessage: MutableState<NativeMessageDto?>
) : () -> Unit {
    override fun invoke() {
        if (selectedMessageIds.value.isNotEmpty()) {
            // Toggle this photo in the current selection
            val next = selectedMessageIds.value.toMutableSet()
            // add returns false when the id is already present, so that case removes it instead.
            // For example, tapping 7 turns {3, 7} into {3}.
            if (!next.add(photo.id)) next.remove(photo.id)
            selectedMessageIds.value = next
            if (next.isEmpty()) showBulkDeleteConfirm.value = false
        } else {
            selectedMessage.value = photo
        }
    }
}
