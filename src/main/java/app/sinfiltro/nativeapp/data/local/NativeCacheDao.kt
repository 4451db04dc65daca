/*
 * Room queries for the key-value cache table and a queue of pending operations. Queued rows are
 * enqueued, listed oldest first, updated with a status and error, then deleted.
 */
package app.sinfiltro.nativeapp.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NativeCacheDao {
    @Query("SELECT * FROM native_cache WHERE cacheKey = :key LIMIT 1")
    suspend fun get(key: String): NativeCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(item: NativeCacheEntity)

    /**
     * Rows with expiresAt 0 never expire; a row with expiresAt 500 is deleted when now is 501.
     */
    @Query("DELETE FROM native_cache WHERE expiresAt > 0 AND expiresAt < :now")
    suspend fun pruneExpired(now: Long)

    @Insert
    suspend fun enqueue(operation: PendingOperationEntity): Long

    @Query("SELECT * FROM pending_operations ORDER BY createdAt ASC")
    suspend fun pendingOperations(): List<PendingOperationEntity>

    /**
     * Every update also increments attempts, so each call counts as one try.
     */
    @Query("UPDATE pending_operations SET status = :status, lastError = :error, attempts = attempts + 1 WHERE id = :id")
    suspend fun updateOperation(id: Long, status: String, error: String? = null)

    @Query("DELETE FROM pending_operations WHERE id = :id")
    suspend fun deleteOperation(id: Long)
}
