/*
 * Tap handler that shares selection state with the other message taps. A non-empty
 * selectedMessageIds means selection mode, where the tap goes to toggleMessageSelection instead of
 * setting selectedMessage to this message.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class NativeMessageSelectOrDetailTap(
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
