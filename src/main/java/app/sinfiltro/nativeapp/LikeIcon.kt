/*
 * Draws a 22 dp heart icon whose shape follows the item's liked flag: filled with a fixed accent
 * tint when liked, outlined and white otherwise.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LikeIcon(item: BumeranItem) {
    // With a null contentDescription the icon is treated as decorative, so any accessible label
    // must come from its container.
    Icon(
        if (item.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = if (item.liked) Color(0xFFFF2B55) else Color.White,
    )
}
