/*
 * Draws a 19 dp close icon labelled "Cerrar" for accessibility, tinted with the caller's
 * foreground colour.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class CloseIconContent(
    private val fg: Color
) {
    @Composable
    operator fun invoke() {
        // copy keeps the RGB of fg and only sets alpha to 0.68, so the icon looks softer than
        // full-strength text.
        Icon(
            Icons.Filled.Close,
            "Cerrar",
            Modifier.size(19.dp),
            tint = fg.copy(alpha = 0.68f)
        )
    }
}
