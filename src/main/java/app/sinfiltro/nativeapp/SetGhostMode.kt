/*
 * Switches ghost mode on or off and keeps the choice in the theme preferences for the next start.
 * While it is on, screens draw with the ghost palette instead of the dark one.
 */
package app.sinfiltro.nativeapp

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal fun setGhostMode(themePreferences: SharedPreferences, ghostMode: MutableState<Boolean>, value: Boolean) {
    ghostMode.value = value
    themePreferences.edit().putBoolean(MainActivity.KEY_GHOST, value).apply()
}
