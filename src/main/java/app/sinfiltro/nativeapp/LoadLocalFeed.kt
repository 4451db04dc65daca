/*
 * Reads a user's cached feed posts from local storage.
 */
package app.sinfiltro.nativeapp

import android.content.Context

import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.local.FeedCacheStore

internal suspend fun loadLocalFeed(userId: Int, context: Context): List<PostDto> {
    // Ids of zero or below skip the cache and return an empty list.
    if (userId <= 0) return emptyList()
    return FeedCacheStore.read(context.applicationContext, userId)
}
