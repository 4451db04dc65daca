/*
 * Saves one message through a single endpoint whose scope is "grupo" or "privado". It then puts
 * the server's confirmation in menuAction and clears the selection. Failures go to error.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeMessageDto

internal suspend fun saveChatMessage(
    isGroup: Boolean,
    chosen: NativeMessageDto,
    conversationId: Int,
    menuAction: MutableState<String>,
    selectedMessage: MutableState<NativeMessageDto?>,
    error: MutableState<String?>,
) {
    try {
        val r = ApiClient.api.saveChatMessage(
            sourceType = if (isGroup) "grupo" else "privado",
            sourceId = chosen.id,
            // Private chats send 0 as the conversation id
            groupId = if (isGroup) conversationId else 0,
        )
        // This fails only when both ok and success are false. In that case selectedMessage stays
        // set.
        if (!r.ok && !r.success) {
            error.value = r.error ?: "No se pudo guardar el mensaje."
            return
        }
        // menuAction receives the confirmation text, with a default used when the server returns
        // no message.
        menuAction.value = r.message ?: "Mensaje guardado correctamente."
        selectedMessage.value = null
    } catch (e: Exception) {
        error.value = e.message ?: "Error al guardar."
    }
}
