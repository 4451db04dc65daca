/*
 * Stores the chosen feed video quality as Compose state, in the same preferences file as the mute
 * flag but under its own key. Values are lowercased, and anything outside the allowed set falls
 * back to "auto": "720" is kept, while "1080" or "HD" becomes "auto". Unlike the audio setting,
 * load rereads preferences on every call.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object FeedVideoQualitySettings {
    private const val PREFS = "sinfiltro_feed_video_settings"
    private const val KEY = "quality"
    // The one list of qualities: the menu offers it, and the media decoders keep a request to it.
    internal val allowed = setOf("auto", "360", "480", "720")
    var quality by mutableStateOf("auto")
        private set

    fun load(context: Context) {
        quality = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "auto")?.lowercase()?.takeIf { it in allowed } ?: "auto"
    }

    fun set(context: Context, value: String) {
        val normalized = value.lowercase().takeIf { it in allowed } ?: "auto"
        quality = normalized
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, normalized).apply()
    }
}
