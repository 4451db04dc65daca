/*
 * Opens the photo viewer for a message's attachment by setting a target that holds the attachment,
 * conversation id and message id.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class OpenPhotoViewerAction(
    private val msg: NativeMessageDto,
    private val conversationId: Int,
    private val photoViewerTarget: MutableState<NativePhotoTarget?>
) : () -> Unit {
    override fun invoke() {
        // A message without archivo leaves the current viewer target unchanged.
        msg.archivo?.let { archivo ->
            photoViewerTarget.value = NativePhotoTarget(
                path = archivo,
                groupId = conversationId,
                messageId = msg.id
            )
        }
    }
}
