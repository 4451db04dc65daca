/*
 * Caches the merged feed through the API client. Only when the user id is positive does it also
 * save the feed for that user, using the application context.
 */
package app.sinfiltro.nativeapp

import android.content.Context

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.local.FeedCacheStore

internal suspend fun persistFeed(
    mergedPosts: List<PostDto>,
    currentUserId: Int,
    context: Context
) {
    ApiClient.cachePosts(mergedPosts)
    if (currentUserId > 0) {
        FeedCacheStore.save(context.applicationContext, currentUserId, mergedPosts)
    }
}
