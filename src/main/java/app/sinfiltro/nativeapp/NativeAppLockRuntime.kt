/*
 * The app lock's process-wide state: `locked` (snapshot state, so the shell recomposes and shows
 * the PIN overlay while it is true) and the lock settings of the signed-in user (user id, on or
 * off, mode salir/regresar/minuto) kept in private preferences. The settings screen writes them
 * through configure, the overlay calls unlock, and logout clears them.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object NativeAppLockRuntime {
    private const val PREFS = "sf_app_lock"
    @Volatile
    private var preferences: SharedPreferences? = null

    var locked by mutableStateOf(false)
        private set

    private fun preferences(context: Context): SharedPreferences =
        preferences ?: context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { preferences = it }

    fun configure(context: Context, userId: Int, enabled: Boolean, mode: String) {
        preferences(context).edit()
            .putInt("user_id", userId)
            .putBoolean("enabled", enabled)
            .putString("mode", mode)
            .apply()
    }

    fun unlock() {
        locked = false
    }

    /** The user the lock was configured for, or 0 before any configuration was read. */
    fun cachedUserId(): Int = preferences?.getInt("user_id", 0) ?: 0

    fun clearForLogout(context: Context) {
        preferences(context).edit().clear().apply()
        locked = false
    }
}
