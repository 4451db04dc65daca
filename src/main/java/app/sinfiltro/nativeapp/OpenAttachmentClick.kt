/*
 * Handles a tap on a message's attachment as a () -> Unit callback. While any message is selected,
 * the tap only toggles this message's selection. Otherwise it raises onceLoadingState and calls
 * the group or private consume-once endpoint, chosen by isGroup. A reply that is ok and has a path
 * opens the photo viewer. A non-ok reply or an exception sets errorState, and the loading flag is
 * cleared after either outcome.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeMessageDto
import kotlinx.coroutines.CoroutineScope

internal class OpenAttachmentClick(
    private val msg: NativeMessageDto,
    private val scope: CoroutineScope,
    private val selectedMessageIdsState: MutableState<Set<Int>>,
    private val showBulkDeleteConfirmState: MutableState<Boolean>,
    private val onceLoadingState: MutableState<Boolean>,
    private val isGroup: Boolean,
    private val conversationId: Int,
    private val isVideoAttachment: Boolean,
    private val photoViewerTargetState: MutableState<NativePhotoTarget?>,
    private val errorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (selectedMessageIdsState.value.isNotEmpty()) {
            toggleMessageSelection(selectedMessageIdsState, showBulkDeleteConfirmState, msg.id)
            // Returning here keeps a tap in selection mode from also starting the server call.
            return
        }
        onceLoadingState.value = true
        scope.launchSafely {
            try {
                val consumed = if (isGroup) {
                    parseGroupConsumeOnce(ApiClient.api.consumeGroupOnce(conversationId, msg.id).string())
                } else {
                    ApiClient.api.consumePrivateOnce(msg.id)
                }
                // Falls back to the message's own attachment when the server returns no path.
                val openedPath = consumed.archivo?.takeIf { it.isNotBlank() } ?: msg.archivo.orEmpty()
                if (consumed.ok && openedPath.isNotBlank()) {
                    // Private chats pass 0 as the conversation id. For example, group 12 and
                    // message 40 give NativePhotoTarget(path, 12, 40, isVideoAttachment, true).
                    photoViewerTargetState.value = NativePhotoTarget(openedPath, if (isGroup) conversationId else 0, msg.id, isVideoAttachment, true)
                } else {
                    errorState.value = consumed.error ?: "Este contenido ya fue abierto o no está disponible."
                }
            } catch (e: Exception) {
                errorState.value = e.message ?: "No se pudo abrir el contenido."
            }
            onceLoadingState.value = false
        }
    }
}
