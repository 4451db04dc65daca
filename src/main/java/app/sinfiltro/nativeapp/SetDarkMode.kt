/*
 * Switches dark mode on or off as the user's own choice: the override records the choice (which
 * MainActivity saves in the theme preferences, where it wins over the system setting) and the
 * dark flag that every screen reads follows it.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

internal fun setDarkMode(darkModeOverride: MutableState<Boolean?>, darkMode: MutableState<Boolean>, value: Boolean) {
    darkModeOverride.value = value
    darkMode.value = value
}
