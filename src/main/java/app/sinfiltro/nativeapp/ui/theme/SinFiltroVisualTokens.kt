/*
 * Holds one immutable bundle of colors and dimensions for styling screens, cards, inputs, chat
 * bubbles and bars, plus flags marking whether the bundle is dark or ghost styled.
 */
package app.sinfiltro.nativeapp.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * As a data class, two token sets with equal fields compare equal, and copy() can derive a variant
 * by replacing single fields.
 */
data class SinFiltroVisualTokens(
    val isDark: Boolean,
    val isGhost: Boolean,
    val screenBackground: Color,
    val surfaceElevated: Color,
    val surfaceCard: Color,
    val surfaceInput: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val hairlineBorder: Color,
    val accentRed: Color,
    val onAccent: Color,
    val bubbleOutgoing: Color,
    val bubbleIncoming: Color,
    val bubbleTextOutgoing: Color,
    val bubbleTextIncoming: Color,
    val topBarHeight: Dp,
    val bottomBarHeight: Dp,
    val cardRadius: Dp,
    val pillRadius: Dp,
    val sheetRadius: Dp,
    val borderWidth: Dp
)
