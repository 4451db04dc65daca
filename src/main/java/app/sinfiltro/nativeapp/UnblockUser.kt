/*
 * Always asks the API to unblock a user, sending the stored CSRF token. The blocked flag clears
 * only when the server reports success; any other result shows a toast.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.UserDto

internal suspend fun unblockUser(
    user: UserDto,
    blockCsrf: MutableState<String>,
    context: Context,
    isBlocked: MutableState<Boolean>,
    blockBusy: MutableState<Boolean>
) {
    runCatching {
        ApiClient.api.setBlockStatus("desbloquear", user.id, blockCsrf.value)
    }.onSuccess { response ->
        if (response.ok) {
            isBlocked.value = false
        } else {
            // Falls back in order from the server's message to its error text to a fixed string.
            Toast.makeText(context, response.message ?: response.error ?: "No se pudo desbloquear.", Toast.LENGTH_SHORT).show()
        }
    }.onFailure {
        Toast.makeText(context, "Error al desbloquear.", Toast.LENGTH_SHORT).show()
    }
    // This runs after success or failure alike, so the busy flag never stays set.
    blockBusy.value = false
}
