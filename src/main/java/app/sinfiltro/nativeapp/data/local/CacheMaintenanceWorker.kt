/*
 * Background WorkManager job that deletes expired native cache rows, using the current time as the
 * cutoff.
 */
package app.sinfiltro.nativeapp.data.local

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class CacheMaintenanceWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        return try {
            SinFiltroDatabase.get(applicationContext)
                .nativeCacheDao()
                .pruneExpired(System.currentTimeMillis())
            Result.success()
        } catch (_: Exception) {
            // Exceptions retry on attempts 0, 1 and 2; from the fourth run on they report failure.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }
}
