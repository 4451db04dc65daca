/*
 * Fixed color constants for three variants (dark, light and a mid-grey Ghost), each with base,
 * surface, text and border tones, plus an accent pair outside any variant.
 */
package app.sinfiltro.nativeapp.ui.theme

import androidx.compose.ui.graphics.Color

object SinFiltroPalette {
    val DarkBase = Color(0xFF222222)
    val DarkSurfaceElevated = Color(0xFF2B2B2B)
    /**
     * Same value as DarkSurfaceElevated, so dark cards and elevated surfaces share one tone.
     */
    val DarkSurfaceCard = Color(0xFF2B2B2B)
    val DarkSurfaceInput = Color(0xFF303030)
    val DarkTextPrimary = Color(0xFFFFFFFF)
    val DarkTextSecondary = Color(0xFFD8D8D8)
    val DarkTextMuted = Color(0xFFAAAAAA)
    /**
     * Border colors carry partial alpha in the top ARGB byte (0x0E, 0x1E, 0x36), so the layer
     * beneath shows through.
     */
    val DarkBorder = Color(0x0EFFFFFF)

    val LightBase = Color(0xFFFFFFFF)
    val LightSurfaceElevated = Color(0xFFF7F7F7)
    val LightSurfaceCard = Color(0xFFFFFFFF)
    val LightSurfaceInput = Color(0xFFF2F2F2)
    val LightTextPrimary = Color(0xFF222222)
    val LightTextSecondary = Color(0xFF4A4A4A)
    val LightTextMuted = Color(0xFF727272)
    val LightBorder = Color(0x1E222222)

    val GhostBase = Color(0xFF858585)
    val GhostSurfaceElevated = Color(0xFF9A9A9A)
    val GhostSurfaceCard = Color(0xFF949494)
    val GhostSurfaceInput = Color(0xFFA6A6A6)
    val GhostTextPrimary = Color(0xFF111111)
    val GhostTextSecondary = Color(0xFF252525)
    val GhostTextMuted = Color(0xFF3A3A3A)
    val GhostBorder = Color(0x36111111)

    /**
     * OnAccent is white, for content drawn over the red accent.
     */
    val AccentRed = Color(0xFFE50914)
    val OnAccent = Color(0xFFFFFFFF)
}
