/*
 * Handles a tap on a message. While a multi-selection exists, it toggles this message's id in that
 * selection; otherwise it makes the message the single selected message.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class ToggleOrSelectMessageAction(
    private val msg: NativeMessageDto,
    private val selectedMessageIds: MutableState<Set<Int>>,
    private val showBulkDeleteConfirm: MutableState<Boolean>,
    private val selectedMessage: MutableState<NativeMessageDto?>
) : () -> Unit {
    override fun invoke() {
        if (selectedMessageIds.value.isNotEmpty()) {
            toggleMessageSelection(selectedMessageIds, showBulkDeleteConfirm, msg.id)
        } else {
            selectedMessage.value = msg
        }
    }
}
