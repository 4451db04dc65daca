/*
 * Handles the reply action on a message. With nothing selected it makes this message the reply
 * target. While a selection exists it only toggles this message's id instead.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class ReplyMessageClick(
    private val msg: NativeMessageDto,
    private val selectedMessageIdsState: MutableState<Set<Int>>,
    private val replyMessageState: MutableState<NativeMessageDto?>,
    private val showBulkDeleteConfirmState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (selectedMessageIdsState.value.isEmpty()) {
            replyMessageState.value = msg
        } else {
            toggleMessageSelection(selectedMessageIdsState, showBulkDeleteConfirmState, msg.id)
        }
    }
}
