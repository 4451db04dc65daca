/*
 * Toggles the photo's id in the selection like a tap does. With no selection active, the photo
 * becomes the message being replied to.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class PhotoReplyOrSelect(
        private val photo: NativeMessageDto,
        private val selectedMessageIds: MutableState<Set<Int>>,
        private val replyMessage: MutableState<NativeMessageDto?>,
        private val showBulkDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (selectedMessageIds.value.isEmpty()) {
            replyMessage.value = photo
        } else {
            toggleMessageSelection(selectedMessageIds, showBulkDeleteConfirm, photo.id)
        }
    }
}
