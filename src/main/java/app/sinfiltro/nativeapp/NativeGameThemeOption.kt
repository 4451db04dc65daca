/*
 * Immutable data for one selectable game theme, with the display text and accent color for its
 * option.
 */
package app.sinfiltro.nativeapp

import androidx.compose.ui.graphics.Color

data class NativeGameThemeOption(
    val id: String,
    val title: String,
    val subtitle: String,
    val accentColor: Color,
)
