/*
 * Tap handler for a message that toggles its selection while selection mode is on, and otherwise
 * stores it as selectedMessage.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class SelectOrOpenMessageAction(
    private val msg: NativeMessageDto,
    private val selectedMessageIds: MutableState<Set<Int>>,
    private val showBulkDeleteConfirm: MutableState<Boolean>,
    private val selectedMessage: MutableState<NativeMessageDto?>
) : () -> Unit {
    override fun invoke() {
        // A non-empty set means selection mode is active.
        if (selectedMessageIds.value.isNotEmpty()) toggleMessageSelection(selectedMessageIds, showBulkDeleteConfirm, msg.id)
        else selectedMessage.value = msg
    }
}
