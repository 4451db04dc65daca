/*
 * Loads the home feed (api/v1/feed.php) into the shared feed state in the given scope and keeps
 * it for offline use (persistFeed). One request runs at a time. The spinner (feedLoading) shows
 * only when asked for and nothing is on screen yet; a failure keeps the posts already shown and
 * reports the error.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.UserDto
import kotlinx.coroutines.CoroutineScope

internal fun loadFeed(
    scope: CoroutineScope,
    feedRequestInFlight: MutableState<Boolean>,
    posts: MutableState<List<PostDto>>,
    feedLoading: MutableState<Boolean>,
    user: MutableState<UserDto?>,
    context: Context,
    error: MutableState<String?>,
    showLoading: Boolean = true
) {
    if (feedRequestInFlight.value) return
    feedRequestInFlight.value = true
    if (showLoading && posts.value.isEmpty()) feedLoading.value = true
    scope.launchSafely {
        try {
            val response = ApiClient.api.feed()
            if (response.ok) {
                posts.value = response.posts
                error.value = ""
                persistFeed(response.posts, user.value?.id ?: 0, context)
            } else {
                error.value = response.message ?: "No se pudo cargar el inicio."
            }
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudo conectar con Sin/Filtro."
        } finally {
            feedLoading.value = false
            feedRequestInFlight.value = false
        }
    }
}
