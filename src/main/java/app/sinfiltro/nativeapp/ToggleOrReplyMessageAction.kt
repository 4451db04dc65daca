/*
 * Message action that sets the reply target when nothing is selected, and otherwise toggles this
 * message's selection along with the bulk-delete flag.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class ToggleOrReplyMessageAction(
    private val msg: NativeMessageDto,
    private val selectedMessageIds: MutableState<Set<Int>>,
    private val replyMessage: MutableState<NativeMessageDto?>,
    private val showBulkDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Selection mode takes priority over replying.
        if (selectedMessageIds.value.isEmpty()) replyMessage.value = msg
        else toggleMessageSelection(selectedMessageIds, showBulkDeleteConfirm, msg.id)
    }
}
