/*
 * Loads the home feed (api/v1/feed.php, 30 posts a page) into the shared feed state in the given
 * scope. Without beforeId the newest page replaces the posts shown; with it, the page of posts
 * older than that id goes below them (paging on). The merged feed is kept for offline use
 * (persistFeed) and its media is then prefetched for offline use (syncOfflineMedia). One request
 * runs at a time. The spinner (feedLoading) shows only when asked for and nothing is on screen yet.
 * A failure keeps the posts already shown and reports the error; with nothing shown, the feed
 * kept offline for the user shows instead.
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
    showLoading: Boolean = true,
    beforeId: Int? = null,
) {
    if (feedRequestInFlight.value) return
    feedRequestInFlight.value = true
    if (showLoading && posts.value.isEmpty()) feedLoading.value = true
    scope.launchSafely {
        try {
            val response = ApiClient.api.feed(beforeId = beforeId)
            if (response.ok) {
                val mergedPosts = if (beforeId == null) response.posts else (posts.value + response.posts).distinctBy { it.id }
                posts.value = mergedPosts
                error.value = ""
                persistFeed(mergedPosts, user.value?.id ?: 0, context)
                user.value?.let { offlineUser -> scope.launchSafely { syncOfflineMedia(context, offlineUser, mergedPosts) } }
            } else {
                error.value = response.message ?: "No se pudo cargar el inicio."
            }
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudo conectar con Sin/Filtro."
            if (posts.value.isEmpty()) posts.value = loadLocalFeed(user.value?.id ?: 0, context)
        } finally {
            feedLoading.value = false
            feedRequestInFlight.value = false
        }
    }
}
