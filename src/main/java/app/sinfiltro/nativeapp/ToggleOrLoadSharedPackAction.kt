/*
 * Message action for a shared pack that toggles this message's selection in selection mode, and
 * otherwise runs the supplied preview loader.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class ToggleOrLoadSharedPackAction(
    private val msg: NativeMessageDto,
    private val loadSharedPackPreview: () -> Unit,
    private val selectedMessageIds: MutableState<Set<Int>>,
    private val showBulkDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The loader is called only when no message is selected.
        if (selectedMessageIds.value.isNotEmpty()) toggleMessageSelection(selectedMessageIds, showBulkDeleteConfirm, msg.id)
        else loadSharedPackPreview()
    }
}
