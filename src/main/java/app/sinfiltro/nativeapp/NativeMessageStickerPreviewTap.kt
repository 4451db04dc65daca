/*
 * Sticker tap: in selection mode it passes the message id to toggleMessageSelection; otherwise it
 * fills the two sticker preview states from this message.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class NativeMessageStickerPreviewTap(
    private val msg: NativeMessageDto,
    private val selectedMessageIds: MutableState<Set<Int>>,
    private val showBulkDeleteConfirm: MutableState<Boolean>,
    private val stickerPreviewPath: MutableState<String?>,
    private val stickerPreviewRemoteId: MutableIntState
) : () -> Unit {
    override fun invoke() {
        if (selectedMessageIds.value.isNotEmpty()) {
            toggleMessageSelection(selectedMessageIds, showBulkDeleteConfirm, msg.id)
        } else {
            stickerPreviewPath.value = msg.archivo
            // Reset to 0 on every local preview, so a remote id left from an earlier preview is
            // not paired with this path.
            stickerPreviewRemoteId.intValue = 0
        }
    }
}
