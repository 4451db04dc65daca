/*
 * Accepts every pending join request of one group conversation in a single server call.
 * groupRequestsBulkBusy is raised for the duration of that call.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeGroupRequestItemDto

internal class AcceptAllGroupRequestsAction(
    private val conversationId: Int,
    private val groupRequestsBulkBusy: MutableState<Boolean>,
    private val pendingGroupRequests: MutableState<List<NativeGroupRequestItemDto>>,
    private val error: MutableState<String>
) {
    suspend fun run() {
        groupRequestsBulkBusy.value = true
        try {
            val r = ApiClient.api.manageGroupRequest(conversationId, "accept_all")
            if (!r.ok) {
                // Turning ok=false into an exception lets one catch block report both server
                // refusals and network failures.
                throw IllegalStateException(r.message ?: "No se pudieron aceptar las solicitudes.")
            }
            // Cleared locally only after the server confirms, so a failure leaves the list
            // untouched.
            pendingGroupRequests.value = emptyList()
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudieron aceptar las solicitudes."
        } finally {
            groupRequestsBulkBusy.value = false
        }
    }
}
