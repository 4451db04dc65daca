/*
 * The app lock's process-wide state: `locked` (snapshot state, so the shell recomposes and shows
 * the PIN overlay while it is true) and the lock settings of the signed-in user (user id, on or
 * off, mode salir/regresar/minuto) kept in private preferences. The settings screen writes them
 * through configure, the overlay calls unlock, and logout clears them.
 *
 * watch hooks the lock to the host activity's lifecycle. With the lock on, the app locks when it
 * is opened in a new process, and then by mode: "salir" as soon as it leaves the screen,
 * "regresar" when it comes back, "minuto" when it comes back after at least a minute away. A
 * configuration change (rotation) is neither a leave nor a return.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal object NativeAppLockRuntime {
    private const val PREFS = "sf_app_lock"
    private const val AWAY_LIMIT_MS = 60_000L
    @Volatile
    private var appContext: Context? = null
    // When the app last left the screen (elapsed realtime), until it comes back.
    private var leftAt: Long? = null
    // Whether the app has already been on screen in this process.
    private var started = false

    var locked by mutableStateOf(false)
        private set

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.also { appContext = it }.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun configure(context: Context, userId: Int, enabled: Boolean, mode: String) {
        preferences(context).edit()
            .putInt("user_id", userId)
            .putBoolean("enabled", enabled)
            .putString("mode", mode)
            .apply()
    }

    /** The lock settings this device keeps for the user (off when they belong to someone else). */
    fun status(context: Context, userId: Int): AppLockManager.Status {
        val settings = preferences(context)
        val own = settings.getInt("user_id", 0) == userId
        return AppLockManager.Status(own && settings.getBoolean("enabled", false), settings.getString("mode", null) ?: "regresar")
    }

    fun unlock() {
        locked = false
    }

    /** The user the lock was configured for, or 0 before any configuration was read. */
    fun cachedUserId(): Int = appContext?.let { preferences(it).getInt("user_id", 0) } ?: 0

    fun clearForLogout(context: Context) {
        preferences(context).edit().clear().apply()
        locked = false
    }

    fun watch(activity: ComponentActivity) {
        appContext = activity.applicationContext
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            val settings = preferences(activity)
            val on = settings.getBoolean("enabled", false)
            val mode = settings.getString("mode", null) ?: "regresar"
            val now = SystemClock.elapsedRealtime()
            when (event) {
                Lifecycle.Event.ON_STOP -> if (!activity.isChangingConfigurations) {
                    leftAt = now
                    if (on && mode == "salir") locked = true
                }
                Lifecycle.Event.ON_START -> {
                    val away = leftAt?.let { now - it }
                    val due = !started || away != null && (mode != "minuto" || away >= AWAY_LIMIT_MS)
                    // A lock that is off never holds, whatever was left locked before.
                    locked = on && (locked || due)
                    started = true
                    leftAt = null
                }
                else -> Unit
            }
        })
    }
}
