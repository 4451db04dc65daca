/*
 * Outside selection mode the tap sets selectedMessage to this message. When selectedMessageIds
 * holds any id, the tap instead changes the selection through toggleMessageSelection, and
 * selectedMessage stays unchanged.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.NativeMessageDto

/**
 * Mismo comportamiento que [NativeMessageSelectOrDetailTap].
 */
internal class NativeMessageSelectOrDetailTapAlt(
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
