/*
 * Removes one saved item on the server and mirrors the removal in local state. Personal items go
 * through deletePersonalSavedItem, while other items go through saveChatMessage with the
 * "quitar_guardado" action. While the call runs, removingKeyState holds the caller's key, and it
 * is cleared in every outcome.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeActionResponse
import app.sinfiltro.nativeapp.data.NativeSavedMessageDto

internal class RemoveSavedMessageAction(
    private val key: String,
    private val item: NativeSavedMessageDto,
    private val removingKeyState: MutableState<String>,
    private val messagesState: MutableState<List<NativeSavedMessageDto>>,
    private val errorState: MutableState<String>,
) {
    suspend operator fun invoke() {
        removingKeyState.value = key
        try {
            val result: NativeActionResponse = if (item.clase == "personal") {
                ApiClient.api.deletePersonalSavedItem(id = item.id)
            } else {
                // The group id is sent only when origen_tipo is "grupo"; otherwise 0 is sent.
                ApiClient.api.saveChatMessage("quitar_guardado", item.origen_tipo, item.mensaje_id, if (item.origen_tipo == "grupo") item.grupo_id else 0)
            }
            // A response counts as failed only when both ok and success are false.
            if (!result.ok && !result.success) {
                errorState.value = result.error ?: "No se pudo quitar el elemento."
            } else {
                // Matching on both id and clase keeps items of another clase that share the same
                // id.
                val updated = messagesState.value.filterNot { it.id == item.id && it.clase == item.clase }
                messagesState.value = updated
                ApiClient.cacheSavedMessages(updated)
            }
        } catch (error: Exception) {
            errorState.value = error.message ?: "Error al eliminar."
        } finally {
            removingKeyState.value = ""
        }
    }
}
