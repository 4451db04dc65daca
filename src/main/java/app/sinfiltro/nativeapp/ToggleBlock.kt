/*
 * Blocks or unblocks a user depending on the current Compose flag, and sends the stored CSRF token
 * with the request. On success it flips the flag locally; otherwise it shows a toast, and it
 * clears the busy flag at the end.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.UserDto

internal suspend fun toggleBlock(
    user: UserDto,
    isBlocked: MutableState<Boolean>,
    blockCsrf: MutableState<String>,
    context: Context,
    blockBusy: MutableState<Boolean>
) {
    runCatching {
        // The action is picked from the state before the call, so a true flag sends "desbloquear".
        val action = if (isBlocked.value) "desbloquear" else "bloquear"
        ApiClient.api.setBlockStatus(action, user.id, blockCsrf.value)
    }.onSuccess { response ->
        if (response.ok) {
            // The flag is negated locally, since the response carries no block state.
            isBlocked.value = !isBlocked.value
        } else {
            Toast.makeText(context, response.message ?: response.error ?: "No se pudo cambiar el bloqueo.", Toast.LENGTH_SHORT).show()
        }
    }.onFailure {
        Toast.makeText(context, "Error al cambiar el bloqueo.", Toast.LENGTH_SHORT).show()
    }
    blockBusy.value = false
}
