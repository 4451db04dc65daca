/*
 * Room row for a queued operation: its type, endpoint and payload. It starts as "pending" with
 * zero attempts and takes its place in the queue by createdAt.
 */
package app.sinfiltro.nativeapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_operations")
data class PendingOperationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val operationType: String,
    val endpoint: String,
    val payload: String,
    val status: String = "pending",
    val attempts: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val lastError: String? = null
)
