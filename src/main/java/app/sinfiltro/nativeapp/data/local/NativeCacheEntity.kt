/*
 * Room row for the cache: a string key and payload, the save time, and an expiry where 0 means
 * none. The key is the primary key, so putting a key again replaces its row.
 */
package app.sinfiltro.nativeapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "native_cache")
data class NativeCacheEntity(
    @PrimaryKey val cacheKey: String,
    val payload: String,
    val updatedAt: Long = System.currentTimeMillis(),
    val expiresAt: Long = 0
)
