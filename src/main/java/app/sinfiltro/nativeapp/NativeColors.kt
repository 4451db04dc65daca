/*
 * Colours shared by screens that name them directly: the brand red for progress, unread marks and
 * destructive actions, a muted grey for hints and dates, the ink tint of dark-on-light icons and
 * the blue of an active like.
 */
package app.sinfiltro.nativeapp

import androidx.compose.ui.graphics.Color
import app.sinfiltro.nativeapp.ui.theme.SinFiltroPalette

internal val Red = SinFiltroPalette.AccentRed
internal val NativeChatRed = SinFiltroPalette.AccentRed
internal val Muted = Color(0xFF8A8A8A)
internal val Ink = Color(0xFF777982)
internal val BrandBlue = Color(0xFF1D6FE8)
