/*
 * Rejects one incoming pv proposal by sending status "rechazada" for it to the server, then
 * reports the outcome through shared Compose state. pvRespondBusy is raised for the whole request.
 * On success the pending proposal is cleared and a confirmation is put in menuAction. Server
 * refusals and thrown exceptions both end up in error.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativePvProposalDto

import org.json.JSONObject

internal class RejectPvProposalAction(
    private val conversationId: Int,
    private val pv: NativePvProposalDto,
    private val pvRespondBusy: MutableState<Boolean>,
    private val incomingPvProposal: MutableState<NativePvProposalDto?>,
    private val menuAction: MutableState<String>,
    private val error: MutableState<String?>
) {
    suspend fun run() {
        pvRespondBusy.value = true
        try {
            val body = ApiClient.api.respondGroupPvProposal(conversationId, proposalId = pv.id, answer = "rechazada")
            // The body is parsed as raw JSON rather than a typed response, so success depends only
            // on the "ok" key, and a missing key reads as false.
            val json = JSONObject(body.string())
            if (json.optBoolean("ok")) {
                incomingPvProposal.value = null
                menuAction.value = "Propuesta rechazada."
            } else {
                error.value = json.optString("error", "No se pudo rechazar la propuesta.")
            }
        } catch (e: Exception) {
            error.value = e.message ?: "Error al rechazar."
        } finally {
            // Runs after success, refusal or exception alike, so the busy flag never stays set.
            pvRespondBusy.value = false
        }
    }
}
