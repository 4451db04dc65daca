/*
 * Builds a user and post list from cached data only, without any network request.
 */
package app.sinfiltro.nativeapp

import android.content.Context

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.UserDto
import app.sinfiltro.nativeapp.data.local.FeedCacheStore

suspend fun loadCachedFeed(context: Context): Pair<UserDto?, List<PostDto>> {
    ApiClient.initialize(context.applicationContext)
    val cachedUser = ApiClient.cachedUser()
    val posts = ApiClient.cachedPosts()
    // Reads FeedCacheStore posts for the cached user's id only when ApiClient holds no cached
    // posts; without a cached user the fallback list is empty.
    val offlinePosts = if (posts.isEmpty() && cachedUser != null) FeedCacheStore.read(context.applicationContext, cachedUser.id) else emptyList()
    return cachedUser to posts.ifEmpty { offlinePosts }
}
