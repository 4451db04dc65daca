/*
 * Shows the inside of a send button: a small white progress spinner while sending, or otherwise a
 * send icon, a gap and the label, chosen by the sending flag.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class SendButtonContent(private val sending: Boolean) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The flag is fixed at construction, so switching between spinner and icon takes a new
        // instance built with the changed value.
        if (sending) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Icon(Icons.Filled.Send, contentDescription = null, modifier = Modifier.size(16.dp))
            // The 16 dp spinner and the 16 dp icon take the same size, and the 6 dp gap separates
            // the icon from the label.
            Spacer(Modifier.width(6.dp))
            Text("Enviar")
        }
    }
}
