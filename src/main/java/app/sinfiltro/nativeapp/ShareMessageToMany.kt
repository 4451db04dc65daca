/*
 * The send of the share dialog: the message the dialog was opened for goes, through
 * compartir_masivo.php (accion=compartir), to every chosen recipient at once. A key of the
 * selection names a user ("usuario:ID") or a group ("grupo:ID"); the list goes as JSON text of
 * {tipo, id}. The dialog closes when the server took it, with its count of sent copies as the
 * notice; a refusal or a failed request leaves it open with the error shown.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeMessageDto
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun shareMessageToMany(
    isGroup: Boolean,
    conversationId: Int,
    shareDialogMessage: MutableState<NativeMessageDto?>,
    shareSelected: MutableState<Set<String>>,
    shareLoading: MutableState<Boolean>,
    menuAction: MutableState<String>,
    error: MutableState<String?>,
) {
    val msg = shareDialogMessage.value ?: return
    val recipients = JSONArray()
    shareSelected.value.forEach { key ->
        recipients.put(JSONObject().put("tipo", key.substringBefore(':')).put("id", key.substringAfter(':').toInt()))
    }
    shareLoading.value = true
    try {
        val result = ApiClient.api.shareMessageMassively(
            sourceType = if (isGroup) "grupo" else "privado",
            sourceId = msg.id,
            sourceGroupId = if (isGroup) conversationId else 0,
            recipientsJson = recipients.toString(),
        )
        if (result.ok) {
            shareDialogMessage.value = null
            shareSelected.value = emptySet()
            menuAction.value = "Mensaje compartido con ${result.enviados}" + if (result.fallidos > 0) " (${result.fallidos} fallidos)." else "."
        } else {
            error.value = result.error ?: "No se pudo compartir el mensaje."
        }
    } catch (e: Exception) {
        error.value = e.message ?: "Error al compartir."
    } finally {
        shareLoading.value = false
    }
}
