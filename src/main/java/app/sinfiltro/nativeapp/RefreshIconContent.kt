/*
 * Draws a 17dp refresh icon tinted with the colour passed in.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * sub is used only as the icon's tint.
 */
internal class RefreshIconContent(private val sub: Color) {
    @Composable
    operator fun invoke() {
        // "Actualizar" is the content description read by accessibility services, not visible
        // text.
        Icon(
            Icons.Default.Refresh,
            "Actualizar",
            Modifier.size(17.dp),
            tint = sub
        )
    }
}
