/*
 * Toggles the photo's id in the selection like a tap does. With no selection active, the photo
 * becomes the message being replied to.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.NativeMessageDto

private class PhotoReplyOrSelect(
        private val photo: NativeMessageDto,
        private val selectedMessageIds: MutableState<Set<Int>>,
        private val replyMessage: MutableState<NativeMessageDto?>,
        private val showBulkDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (selectedMessageIds.value.isEmpty()) {
            replyMessage.value = photo
        } else {
            // Toggle this photo in the current selection
            val next = selectedMessageIds.value.toMutableSet()
            if (!next.add(photo.id)) next.remove(photo.id)
            // A copy is written back because the stored Set is read-only, and assigning a new
            // value is what changes the state.
            selectedMessageIds.value = next
            if (next.isEmpty()) showBulkDeleteConfirm.value = false
        }
    }
}
