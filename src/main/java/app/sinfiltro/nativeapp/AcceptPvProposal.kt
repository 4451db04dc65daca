/*
 * Accepts a group member's proposal to open a private chat by answering it with action "aceptada",
 * then clears the pending proposal and asks the caller to open the chat with the returned user.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativePvProposalDto
import org.json.JSONObject

internal suspend fun acceptPvProposal(
    conversationId: Int,
    pv: NativePvProposalDto,
    onOpenPrivateChat: (Int) -> Unit,
    pvRespondBusy: MutableState<Boolean>,
    incomingPvProposal: MutableState<NativePvProposalDto?>,
    error: MutableState<String?>

) {
    pvRespondBusy.value = true
    try {
        val json = JSONObject(ApiClient.api.respondGroupPvProposal(groupId = conversationId, proposalId = pv.id, answer = "aceptada").string())
        if (json.optBoolean("ok")) {
            // Uses the server's "usuario_id", falling back to the proposal sender's id when the
            // key is missing or not numeric.
            val userId = json.optInt("usuario_id", pv.emisor_id)
            incomingPvProposal.value = null
            // An id of zero or below still clears the proposal but opens no chat.
            if (userId > 0) {
                onOpenPrivateChat(userId)
            }
        } else {
            error.value = json.optString("error", "No se pudo aceptar la propuesta.")
        }
    } catch (exception: Exception) {
        error.value = exception.message ?: "Error al aceptar la propuesta."
    } finally {
        // Cleared in finally so the respond control is released after success, refusal or
        // exception.
        pvRespondBusy.value = false
    }
}
