/*
 * With no messages selected, makes the message the reply target; otherwise it toggles its id in
 * the multi-selection.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class ReplyOrSelectMessageAction(
    private val msg: NativeMessageDto,
    private val isOnceMessage: Boolean,
    private val selectedMessageIds: MutableState<Set<Int>>,
    private val replyMessage: MutableState<NativeMessageDto?>,
    private val animatingDeleteMessageIds: MutableState<Set<Int>>,
    private val showBulkDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (selectedMessageIds.value.isEmpty()) {
            replyMessage.value = msg
            // For a once message with a positive id, the id is also added to the delete-animation
            // set; adding an id that is already there leaves the set as it was.
            if (isOnceMessage && msg.id > 0) {
                animatingDeleteMessageIds.value = animatingDeleteMessageIds.value + msg.id
            }
        } else {
            toggleMessageSelection(selectedMessageIds, showBulkDeleteConfirm, msg.id)
        }
    }
}
