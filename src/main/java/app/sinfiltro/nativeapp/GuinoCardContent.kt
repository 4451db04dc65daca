/*
 * Shows a received guino's message in a themed rounded box above two buttons that send a reject or
 * accept answer to the server. Each button launches a coroutine on scope that calls
 * ApiClient.api.respondGuino with the guino's id and a state string. When the call succeeds, the
 * shared incomingGuino state is set to null, and accepting also opens a chat thread with the
 * sender through onOpen. A response that is not ok, or a thrown error, shows a long Toast with the
 * server or error message, or a fixed Spanish fallback text.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.GuinoDto
import kotlinx.coroutines.CoroutineScope

/**
 * incomingGuino belongs to the caller, and setting it to null is the only state this class
 * changes. Everything else comes in through the constructor.
 */
internal class GuinoCardContent(
    private val darkMode: Boolean,
    private val received: GuinoDto,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onOpen: (String) -> Unit,
    private val incomingGuino: MutableState<GuinoDto?>
) {
    /**
     * As an invoke operator, the instance is called like a function. The box is emitted before the
     * row, so inside a column the message sits above the buttons.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The border uses the same 18dp shape as the clip, so it follows the rounded corners.
        // Padding comes last in the chain, so it insets the text inside the border.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(if (darkMode) Color(0xFF2B2B2B) else Color(0xFFF7F7F7))
                .border(1.dp, if (darkMode) Color(0xFF343434) else Color(0xFFEAEAEA), RoundedCornerShape(18.dp))
                .padding(16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                received.mensaje,
                color = if (darkMode) Color(0xFFF5F5F5) else Color(0xFF252525),
                fontSize = 15.sp,
                lineHeight = 21.sp
            )
        }
        // Both buttons use weight(1f), so together with the 10dp spacing they split the row's
        // width equally.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = {
                    // Only an ok answer clears incomingGuino, so a failed reply keeps the card.
                    scope.launchSafely { rejectGuino(received, context, incomingGuino) }
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (darkMode) Color(0xFF323232) else Color(0xFFEDEDED),
                    contentColor = if (darkMode) Color(0xFFF5F5F5) else Color(0xFF333333)
                ),
                content = { Text("Rechazar") }
            )
            Button(
                onClick = {
                    scope.launchSafely {
                        try {
                            // The same answer rejectGuino sends, with the accepting state string.
                            val response = ApiClient.api.respondGuino(guinoId = received.id, answer = "aceptado")
                            if (response.ok) {
                                incomingGuino.value = null
                                // The thread route is built from the sender's id. For example, an
                                // emisor_id of 42 gives "native-chat-thread-42".
                                onOpen("native-chat-thread-${received.emisor_id}")
                            } else {
                                Toast.makeText(
                                    context,
                                    response.message ?: "No se pudo responder.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } catch (error: Throwable) {
                            Toast.makeText(
                                context,
                                error.message ?: "No se pudo responder.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFE94F87),
                    contentColor = Color.White
                ),
                content = { Text("Aceptar") }
            )
        }
    }
}
