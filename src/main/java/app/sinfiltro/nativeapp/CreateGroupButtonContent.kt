/*
 * Draws the inside of the create-group button, switching between a spinner with "Creando" and a
 * plus icon with "Crear grupo". The choice follows a shared busy flag, which this class only reads
 * and never writes.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class CreateGroupButtonContent(
    private val groupActionBusy: MutableState<Boolean>
) {
    /**
     * As a RowScope extension it can only be invoked inside a Row content lambda, such as a
     * Button's content.
     */
    @Composable
    operator fun RowScope.invoke() {
        // Reading .value during composition subscribes to the state, so the button content
        // recomposes whenever the flag flips.
        if (groupActionBusy.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(17.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            // The busy layout uses an 8 dp gap and the idle layout a 6 dp gap, each beside a 17 dp
            // leading element.
            Spacer(Modifier.width(8.dp))
            Text("Creando", fontWeight = FontWeight.Bold, fontSize = 13.sp)
        } else {
            Icon(Icons.Filled.Add, null, Modifier.size(17.dp))
            Spacer(Modifier.width(6.dp))
            Text("Crear grupo", fontWeight = FontWeight.Bold, fontSize = 13.sp)
        }
    }
}
