/*
 * Holds the feed-wide mute flag as Compose state, so the UI recomposes when it changes, and
 * persists it in shared preferences with muted as the default. load reads preferences only on its
 * first call. set updates the state, writes with apply and marks the settings as loaded.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object FeedVideoAudioSettings {
    private const val PREFS = "sinfiltro_feed_video_settings"
    private const val KEY_MUTED = "muted"

    var muted by mutableStateOf(true)
        private set

    private var loaded = false

    fun load(context: Context) {
        if (loaded) return
        muted = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_MUTED, true)
        loaded = true
    }

    fun set(context: Context, value: Boolean) {
        muted = value
        // Prevents a later load from overwriting a value the user has just chosen.
        loaded = true
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_MUTED, value)
            .apply()
    }
}
