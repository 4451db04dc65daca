/*
 * Application subclass that sets up what every screen relies on before the first activity starts:
 * the API client's session cookies and encrypted local stores (so a saved login prefills the form
 * and a cached user opens the app signed in), and the daily WorkManager job that prunes expired
 * cache rows. WorkManager is initialised on demand from the configuration given here.
 */
package app.sinfiltro.nativeapp

import android.app.Application
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.local.CacheMaintenanceWorker
import java.util.concurrent.TimeUnit

class SinFiltroApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        ApiClient.initialize(this)
        // KEEP leaves an already scheduled job alone, so each start does not reset its period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "sf_cache_maintenance",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<CacheMaintenanceWorker>(1, TimeUnit.DAYS).build()
        )
    }
}
