/*
 * Draws a 22 dp white bookmark icon, filled when the item is saved and outlined otherwise.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun SaveIcon(item: BumeranItem) {
    // With a null contentDescription the icon is treated as decorative, so any accessible label
    // must come from its container.
    Icon(
        if (item.saved) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = if (item.saved) Color.White else Color.White,
    )
}
