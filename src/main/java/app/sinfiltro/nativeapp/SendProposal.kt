/*
 * Sends a proposal text to one chosen recipient of a conversation and reports the outcome through
 * menuAction or error.
 */
package app.sinfiltro.nativeapp

internal suspend fun sendProposal(
    conversationId: Int,
    proposalRecipientId: androidx.compose.runtime.MutableIntState,
    proposalDraft: androidx.compose.runtime.MutableState<String>,
    proposalRecipientName: androidx.compose.runtime.MutableState<String>,
    menuAction: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String?>
) {
    try {
        // The recipient id is read at call time and the draft is trimmed before sending.
        val r = app.sinfiltro.nativeapp.data.ApiClient.api.sendPrivateProposal(groupId = conversationId, recipientId = proposalRecipientId.intValue, message = proposalDraft.value.trim())
        if (r.ok || r.success) {
            menuAction.value = r.message ?: "Propuesta enviada a ${proposalRecipientName.value}."
        } else {
            error.value = r.error ?: "No se pudo enviar la propuesta."
        }
    } catch (e: Exception) {
        error.value = e.message ?: "Error al enviar la propuesta."
    }
    // This sits after the try/catch, so the recipient is reset to 0 on success, failure or
    // exception alike.
    proposalRecipientId.intValue = 0
}
