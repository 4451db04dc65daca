/*
 * Asks the API to toggle following a user and copies the follow state the server returns into
 * Compose state. A refused request shows the server's message or a fallback, and a thrown call
 * shows a fixed error toast.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.UserDto

private suspend fun followUser(
    user: UserDto,
    context: Context,
    isFollowing: MutableState<Boolean>,
    followBusy: MutableState<Boolean>
) {
    runCatching { ApiClient.api.toggleFollow(user.id) }
        .onSuccess { response ->
            if (response.ok) {
                isFollowing.value = response.siguiendo
            } else {
                Toast.makeText(context, response.mensaje ?: "No se pudo actualizar el seguimiento.", Toast.LENGTH_SHORT).show()
            }
        }.onFailure {
            Toast.makeText(context, "Error al seguir al usuario.", Toast.LENGTH_SHORT).show()
        }
    // This runs after either outcome, so the busy flag always clears and another tap can start a
    // request.
    followBusy.value = false
}
