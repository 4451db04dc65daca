/*
 * In selection mode the tap passes msg.id to toggleMessageSelection; otherwise it writes a
 * NativePhotoTarget for this attachment into photoViewerTarget.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.NativeMessageDto

/**
 * Mismo comportamiento que [NativeMessageOpenAttachmentTap].
 */
internal class NativeMessageOpenAttachmentTapAlt(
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
            // The !! requires archivo to be set. The second argument is conversationId only when
            // isGroup is true, for example 7 in group 7, and 0 in a direct chat.
            photoViewerTarget.value = NativePhotoTarget(msg.archivo!!, if (isGroup) conversationId else 0, msg.id, isVideoAttachment)
        }
    }
}
