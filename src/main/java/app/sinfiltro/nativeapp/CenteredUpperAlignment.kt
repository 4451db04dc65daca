/*
 * Supplies a layout alignment that offsets content horizontally by half the free space and
 * vertically by 36% of it.
 */
package app.sinfiltro.nativeapp

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection

// Centers horizontally and places the content a bit above the vertical center
internal object CenteredUpperAlignment : Alignment {
    override fun align(size: IntSize, space: IntSize, layoutDirection: LayoutDirection): IntOffset {
        // If the content is larger than the space, both offsets turn negative.
        return IntOffset((space.width - size.width) / 2, ((space.height - size.height) * 0.36f).toInt())
    }
}
