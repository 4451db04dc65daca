/*
 * With an empty selection the tap sets replyMessage to this message. With at least one selected id
 * it leaves replyMessage as it is and calls toggleMessageSelection with the message id and
 * showBulkDeleteConfirm.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.NativeMessageDto

/**
 * Mismo comportamiento que [NativeMessageReplyOrToggleTap].
 */
internal class NativeMessageReplyOrToggleTapAlt(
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
