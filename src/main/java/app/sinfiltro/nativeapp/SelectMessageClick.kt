/*
 * Handles a tap on a message. In selection mode, meaning at least one id is selected, it toggles
 * this message's id. Otherwise it stores the message in selectedMessageState.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class SelectMessageClick(
    private val msg: NativeMessageDto,
    private val selectedMessageIdsState: MutableState<Set<Int>>,
    private val showBulkDeleteConfirmState: MutableState<Boolean>,
    private val selectedMessageState: MutableState<NativeMessageDto?>
) : () -> Unit {
    override fun invoke() {
        if (selectedMessageIdsState.value.isNotEmpty()) {
            toggleMessageSelection(selectedMessageIdsState, showBulkDeleteConfirmState, msg.id)
        } else {
            selectedMessageState.value = msg
        }
    }
}
