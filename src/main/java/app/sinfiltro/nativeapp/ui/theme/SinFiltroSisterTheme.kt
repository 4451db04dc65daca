/*
 * Defines three fixed token sets (dark, light, ghost) plus the Material color schemes, typography
 * and shapes that go with them, and a theme that applies one set to a subtree.
 * SinFiltroSisterTheme resolves the tokens first, publishes them through LocalSinFiltroTokens,
 * then picks the Material color scheme from the chosen tokens' isDark flag, so ghost mode always
 * runs on the light Material scheme. Composables inside the theme read the active set through
 * MaterialTheme.sinTokens, and cardBorder turns a set into a stroke. Code that reads the tokens
 * outside any theme gets the dark set, the local's default.
 */
package app.sinfiltro.nativeapp.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The accent and the outgoing bubble are both the palette red here; the bar heights, radii and
 * border width are identical in all three sets, so a size change must be made in each one.
 */
val DarkSisterTokens = SinFiltroVisualTokens(
    isDark = true,
    isGhost = false,
    screenBackground = SinFiltroPalette.DarkBase,
    surfaceElevated = SinFiltroPalette.DarkSurfaceElevated,
    surfaceCard = SinFiltroPalette.DarkSurfaceCard,
    surfaceInput = SinFiltroPalette.DarkSurfaceInput,
    textPrimary = SinFiltroPalette.DarkTextPrimary,
    textSecondary = SinFiltroPalette.DarkTextSecondary,
    textMuted = SinFiltroPalette.DarkTextMuted,
    hairlineBorder = SinFiltroPalette.DarkBorder,
    accentRed = SinFiltroPalette.AccentRed,
    onAccent = SinFiltroPalette.OnAccent,
    bubbleOutgoing = SinFiltroPalette.AccentRed,
    bubbleIncoming = SinFiltroPalette.DarkSurfaceElevated,
    bubbleTextOutgoing = SinFiltroPalette.OnAccent,
    bubbleTextIncoming = SinFiltroPalette.DarkTextPrimary,
    topBarHeight = 62.dp,
    bottomBarHeight = 60.dp,
    pillRadius = 30.dp,
    cardRadius = 22.dp,
    sheetRadius = 22.dp,
    borderWidth = 1.dp,
)

/**
 * Unlike the dark set, incoming bubbles use the input surface rather than the elevated surface.
 */
val LightSisterTokens = SinFiltroVisualTokens(
    isDark = false,
    isGhost = false,
    screenBackground = SinFiltroPalette.LightBase,
    surfaceElevated = SinFiltroPalette.LightSurfaceElevated,
    surfaceCard = SinFiltroPalette.LightSurfaceCard,
    surfaceInput = SinFiltroPalette.LightSurfaceInput,
    textPrimary = SinFiltroPalette.LightTextPrimary,
    textSecondary = SinFiltroPalette.LightTextSecondary,
    textMuted = SinFiltroPalette.LightTextMuted,
    hairlineBorder = SinFiltroPalette.LightBorder,
    accentRed = SinFiltroPalette.AccentRed,
    onAccent = SinFiltroPalette.OnAccent,
    bubbleOutgoing = SinFiltroPalette.AccentRed,
    bubbleIncoming = SinFiltroPalette.LightSurfaceInput,
    bubbleTextOutgoing = SinFiltroPalette.OnAccent,
    bubbleTextIncoming = SinFiltroPalette.LightTextPrimary,
    topBarHeight = 62.dp,
    bottomBarHeight = 60.dp,
    pillRadius = 30.dp,
    cardRadius = 22.dp,
    sheetRadius = 22.dp,
    borderWidth = 1.dp,
)

/**
 * isDark is false, so this set is paired with the light Material scheme; its accents are fixed
 * literal colors rather than the palette red used by the other two sets.
 */
val GhostSisterTokens = SinFiltroVisualTokens(
    isDark = false,
    isGhost = true,
    screenBackground = SinFiltroPalette.GhostBase,
    surfaceElevated = SinFiltroPalette.GhostSurfaceElevated,
    surfaceCard = SinFiltroPalette.GhostSurfaceCard,
    surfaceInput = SinFiltroPalette.GhostSurfaceInput,
    textPrimary = SinFiltroPalette.GhostTextPrimary,
    textSecondary = SinFiltroPalette.GhostTextSecondary,
    textMuted = SinFiltroPalette.GhostTextMuted,
    hairlineBorder = SinFiltroPalette.GhostBorder,
    accentRed = Color(0xFF111111),
    onAccent = Color.White,
    bubbleOutgoing = Color(0xFF111111),
    bubbleIncoming = SinFiltroPalette.GhostSurfaceElevated,
    bubbleTextOutgoing = Color.White,
    bubbleTextIncoming = SinFiltroPalette.GhostTextPrimary,
    topBarHeight = 62.dp,
    bottomBarHeight = 60.dp,
    pillRadius = 30.dp,
    cardRadius = 22.dp,
    sheetRadius = 22.dp,
    borderWidth = 1.dp,
)

/**
 * Only these roles are given; every other role keeps the darkColorScheme default, so Material
 * components using, say, secondary will not follow the palette.
 */
private val DarkSisterColorScheme = darkColorScheme(
    primary = SinFiltroPalette.AccentRed,
    onPrimary = SinFiltroPalette.OnAccent,
    background = SinFiltroPalette.DarkBase,
    onBackground = SinFiltroPalette.DarkTextPrimary,
    surface = SinFiltroPalette.DarkBase,
    onSurface = SinFiltroPalette.DarkTextPrimary,
    surfaceVariant = SinFiltroPalette.DarkSurfaceElevated,
    onSurfaceVariant = SinFiltroPalette.DarkTextSecondary,
    outline = SinFiltroPalette.DarkBorder,
)

/**
 * Mirrors the dark scheme role for role with the light palette entries; unset roles keep
 * lightColorScheme defaults.
 */
private val LightSisterColorScheme = lightColorScheme(
    primary = SinFiltroPalette.AccentRed,
    onPrimary = SinFiltroPalette.OnAccent,
    background = SinFiltroPalette.LightBase,
    onBackground = SinFiltroPalette.LightTextPrimary,
    surface = SinFiltroPalette.LightBase,
    onSurface = SinFiltroPalette.LightTextPrimary,
    surfaceVariant = SinFiltroPalette.LightSurfaceElevated,
    onSurfaceVariant = SinFiltroPalette.LightTextSecondary,
    outline = SinFiltroPalette.LightBorder,
)

/**
 * Only four text styles are overridden; the rest of the Material type scale keeps its library
 * defaults.
 */
private val SisterTypography = Typography(
    titleLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 24.sp),
    titleMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 21.sp),
    bodyMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 19.sp),
    labelMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, lineHeight = 15.sp),
)

/**
 * large uses the same 22.dp as the tokens' cardRadius, and extraLarge is fully round, which
 * matches the pill-shaped elements.
 */
private val SisterShapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = CircleShape,
)

/**
 * Defaults to the dark set, so a reader with no SinFiltroSisterTheme above it still gets valid
 * tokens; readers recompose when the provided value changes.
 */
val LocalSinFiltroTokens = compositionLocalOf { DarkSisterTokens }

/**
 * Ghost mode takes precedence over the dark flag: darkTheme = true with ghostMode = true returns
 * GhostSisterTokens, not DarkSisterTokens.
 */
fun resolveSisterTokens(darkTheme: Boolean, ghostMode: Boolean = false): SinFiltroVisualTokens {
    return when {
        ghostMode -> GhostSisterTokens
        darkTheme -> DarkSisterTokens
        else -> LightSisterTokens
    }
}

@Composable
fun SinFiltroSisterTheme(
    darkTheme: Boolean,
    ghostMode: Boolean = false,
    content: @Composable () -> Unit,
) {
    val tokens = resolveSisterTokens(darkTheme = darkTheme, ghostMode = ghostMode)
    // Derived from the resolved tokens rather than from darkTheme, so darkTheme = true with
    // ghostMode = true still selects the light scheme.
    val colorScheme = if (tokens.isDark) DarkSisterColorScheme else LightSisterColorScheme
    // The provider wraps MaterialTheme so content sees both the tokens and the Material values.
    CompositionLocalProvider(LocalSinFiltroTokens provides tokens) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = SisterTypography,
            shapes = SisterShapes,
            content = content,
        )
    }
}

/**
 * Must be read during composition; it returns whatever the nearest provider supplied, or the dark
 * default.
 */
val MaterialTheme.sinTokens: SinFiltroVisualTokens
    @Composable get() = LocalSinFiltroTokens.current

/**
 * Builds the stroke from the set's own width and border color, e.g. 1.dp in the hairline color for
 * every set shown.
 */
fun SinFiltroVisualTokens.cardBorder(): BorderStroke = BorderStroke(borderWidth, hairlineBorder)
