/*
 * The chat list keeps each peer's avatar in the shared image loader (memory and disk) under the
 * key avatar:<user id> rather than under its URL. clear drops one peer's picture, as when the chat
 * with them is deleted.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import coil.memory.MemoryCache

internal object NativeAvatarCache {
    fun key(userId: Int) = "avatar:$userId"

    fun clear(context: Context, userId: Int) {
        val loader = AuthenticatedImages.get(context)
        loader.memoryCache?.remove(MemoryCache.Key(key(userId)))
        loader.diskCache?.remove(key(userId))
    }
}
