/*
 * Rejects one pending group request when invoked, running the work on the given scope through
 * launchSafely. groupRequestBusyId holds the id of the request in flight so that single item can
 * be marked busy, and 0 means none is busy. Success removes only that request from the pending
 * list, while any failure writes its message to error.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeGroupRequestItemDto

import kotlinx.coroutines.CoroutineScope

internal class RejectGroupRequestLauncher(
    private val scope: CoroutineScope,
    private val request: NativeGroupRequestItemDto,
    private val conversationId: Int,
    private val groupRequestBusyId: MutableIntState,
    private val pendingGroupRequests: MutableState<List<NativeGroupRequestItemDto>>,
    private val error: MutableState<String>
) {
    operator fun invoke() {
        scope.launchSafely {
            groupRequestBusyId.intValue = request.id
            try {
                val result = ApiClient.api.manageGroupRequest(conversationId, "reject", request.id)
                if (!result.ok) {
                    throw IllegalStateException(result.message ?: "No se pudo rechazar.")
                }
                // Only the rejected request is dropped, so pending ids [4, 7, 9] with 7 rejected
                // leave [4, 9].
                pendingGroupRequests.value = pendingGroupRequests.value.filter { it.id != request.id }
            } catch (e: Exception) {
                error.value = e.message ?: "No se pudo rechazar."
            } finally {
                groupRequestBusyId.intValue = 0
            }
        }
    }
}
