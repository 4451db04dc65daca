/*
 * The feed dialogs' secondary button (Cancelar in the guiño and report steps): a quiet translucent
 * pill with its label, the counterpart of their coloured main button.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun GlassFeedSecondaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(15.dp),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color(0x1F808080), contentColor = Color(0xFF8A8A8A)),
    ) { Text(text, maxLines = 1) }
}
