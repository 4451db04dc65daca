/*
 * Fetches the current user, publishes it to the shared state, then caches it on the IO dispatcher.
 * refreshSignedInUser is the name the pages call it by.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.UserDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadCurrentUser(
    private val userState: MutableState<UserDto?>,
) {
    suspend operator fun invoke() {
        // Thrown failures become null, and a reply that is not ok or has no user leaves the state
        // unchanged.
        val response = runCatching { ApiClient.api.me() }.getOrNull()
        response?.takeIf { it.ok && it.user != null }?.user?.let {
            userState.value = it
            withContext(Dispatchers.IO) {
                ApiClient.cacheUser(it)
            }
        }
    }
}

internal suspend fun refreshSignedInUser(user: MutableState<UserDto?>) {
    LoadCurrentUser(user)()
}
