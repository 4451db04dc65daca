/*
 * Attachment tap handler: in selection mode the tap only changes the selection; otherwise it
 * publishes a NativePhotoTarget for this attachment into the shared photoViewerTarget state.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class NativeMessageOpenAttachmentTap(
    private val msg: NativeMessageDto,
    private val isGroup: Boolean,
    private val conversationId: Int,
    private val isVideoAttachment: Boolean,
    private val selectedMessageIds: MutableState<Set<Int>>,
    private val showBulkDeleteConfirm: MutableState<Boolean>,
    private val photoViewerTarget: MutableState<NativePhotoTarget?>
) : () -> Unit {
    override fun invoke() {
        if (selectedMessageIds.value.isNotEmpty()) {
            toggleMessageSelection(selectedMessageIds, showBulkDeleteConfirm, msg.id)
        } else {
            // archivo must be non-null here or the !! throws; group chats pass conversationId (for
            // example 42) as the second argument, and direct chats pass 0.
            photoViewerTarget.value = NativePhotoTarget(msg.archivo!!, if (isGroup) conversationId else 0, msg.id, isVideoAttachment)
        }
    }
}
