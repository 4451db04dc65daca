/*
 * Reply tap for a message: with nothing selected it sets replyMessage to this message; once any id
 * is selected, the same tap is routed to toggleMessageSelection together with
 * showBulkDeleteConfirm.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class NativeMessageReplyOrToggleTap(
    private val msg: NativeMessageDto,
    private val selectedMessageIds: MutableState<Set<Int>>,
    private val replyMessage: MutableState<NativeMessageDto?>,
    private val showBulkDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (selectedMessageIds.value.isEmpty()) {
            replyMessage.value = msg
        } else {
            toggleMessageSelection(selectedMessageIds, showBulkDeleteConfirm, msg.id)
        }
    }
}
