/*
 * Fetches the pending join requests for a group conversation into Compose state. A loading flag is
 * raised around the call, and any failure message is written to error.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeGroupRequestItemDto

internal suspend fun loadGroupRequests(
    conversationId: Int,
    groupRequestsLoading: MutableState<Boolean>,
    pendingGroupRequests: MutableState<List<NativeGroupRequestItemDto>>,
    error: MutableState<String>
) {
    groupRequestsLoading.value = true
    try {
        val response = ApiClient.api.groupRequests(conversationId)
        if (response.ok) {
            pendingGroupRequests.value = response.requests
        } else {
            // A message from the server or the exception is preferred, and the fixed text is only
            // the fallback.
            error.value = response.message ?: "No se pudieron cargar las solicitudes."
        }
    } catch (ex: Exception) {
        error.value = ex.message ?: "No se pudieron cargar las solicitudes."
    } finally {
        // Runs whatever the outcome, so the loading flag never stays raised.
        groupRequestsLoading.value = false
    }
}
