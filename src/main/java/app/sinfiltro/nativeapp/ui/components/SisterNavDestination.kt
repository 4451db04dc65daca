/*
 * Immutable value for one navigation entry; the badge count defaults to zero when not given.
 */
package app.sinfiltro.nativeapp.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class SisterNavDestination(
    val id: String,
    val label: String,
    val icon: ImageVector,
    val badgeCount: Int = 0,
)
