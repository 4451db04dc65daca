/*
 * Accepts one pending group join request when invoked as a callback. It stores the request id as
 * the busy marker and calls the group-request endpoint with the accept action. On success it drops
 * the request from the pending list, and on failure it stores an error message.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.ApiClient

internal class AcceptGroupRequestHandler(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val request: app.sinfiltro.nativeapp.data.NativeGroupRequestItemDto,
    private val conversationId: Int,
    private val groupRequestBusyId: MutableIntState,
    private val pendingGroupRequests: MutableState<List<app.sinfiltro.nativeapp.data.NativeGroupRequestItemDto>>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() { acceptRequest() }

    private fun acceptRequest() {
        scope.launchSafely {
            groupRequestBusyId.intValue = request.id
            try {
                val result = ApiClient.api.manageGroupRequest(conversationId, "accept", request.id)
                // A response with ok false becomes an exception, so the catch block reports the
                // server message or the fallback text.
                if (!result.ok) throw IllegalStateException(result.message ?: "No se pudo aceptar.")
                pendingGroupRequests.value = pendingGroupRequests.value.filterNot { it.id == request.id }
            } catch (e: Exception) {
                error.value = e.message ?: "No se pudo aceptar."
            } finally {
                // Runs in finally, so 0 clears the busy marker after both success and failure.
                groupRequestBusyId.intValue = 0
            }
        }
    }
}
