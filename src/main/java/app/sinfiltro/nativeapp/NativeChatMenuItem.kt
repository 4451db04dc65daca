/*
 * One entry of a conversation's dropdown menu: an icon and a label, in red when the entry destroys
 * something (vaciar, abandonar, bloquear, eliminar), otherwise in the theme's text colour.
 */
package app.sinfiltro.nativeapp

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.size

@Composable
internal fun NativeChatMenuItem(icon: ImageVector, label: String, destructive: Boolean = false, darkMode: Boolean, onClick: () -> Unit) {
    val color = if (destructive) Red else if (darkMode) Color.White else Ink
    DropdownMenuItem(
        text = { Text(label, color = color, fontSize = 14.sp) },
        leadingIcon = { Icon(icon, null, Modifier.size(18.dp), tint = color) },
        onClick = onClick,
    )
}
