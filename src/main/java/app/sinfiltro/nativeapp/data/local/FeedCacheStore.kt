/*
 * Saves one user's feed as JSON in the native cache and reads it back. The rows get no expiry, so
 * pruneExpired never deletes them.
 */
package app.sinfiltro.nativeapp.data.local

import android.content.Context
import app.sinfiltro.nativeapp.data.PostDto
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object FeedCacheStore {
    private val gson = Gson()
    private val feedType = object : TypeToken<List<PostDto>>() {}.type

    suspend fun save(context: Context, userId: Int, posts: List<PostDto>) {
        // Ids of zero or less are skipped, matching the empty result that read gives for them.
        if (userId <= 0) return
        SinFiltroDatabase.get(context).nativeCacheDao().put(
            NativeCacheEntity(
                cacheKey = key(userId),
                payload = gson.toJson(posts, feedType)
            )
        )
    }

    suspend fun read(context: Context, userId: Int): List<PostDto> {
        if (userId <= 0) return emptyList()
        val payload = SinFiltroDatabase.get(context).nativeCacheDao().get(key(userId))?.payload ?: return emptyList()
        // Malformed JSON or a null parse becomes an empty list rather than an exception.
        return runCatching { gson.fromJson<List<PostDto>>(payload, feedType) }.getOrNull().orEmpty()
    }

    private fun key(userId: Int): String = "feed:user:$userId"
}
