/*
 * The guiño message step's pieces: sending the typed message to the author of the chosen post
 * (api/v1/guinos.php accion=send), the field's placeholder and its character count. A sent guiño
 * closes the step (guinoTarget back to null), clears the message and refreshes the feed; a refusal
 * or a failure shows the server's message, or a fixed text, in a toast and keeps the step open.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.PostDto

internal suspend fun sendGuino(
    target: PostDto,
    context: Context,
    onRefresh: () -> Unit,
    guinoMessage: MutableState<String>,
    guinoTarget: MutableState<PostDto?>,
) {
    try {
        val response = ApiClient.api.sendGuino(recipientId = target.user_id, message = guinoMessage.value.trim())
        if (response.ok) {
            guinoTarget.value = null
            guinoMessage.value = ""
            Toast.makeText(context, response.message ?: "Guiño enviado.", Toast.LENGTH_SHORT).show()
            onRefresh()
        } else {
            Toast.makeText(context, response.message ?: "No se pudo enviar el guiño.", Toast.LENGTH_LONG).show()
        }
    } catch (error: Exception) {
        Toast.makeText(context, error.message ?: "No se pudo enviar el guiño.", Toast.LENGTH_LONG).show()
    }
}

internal fun guinoPlaceholder(darkMode: Boolean): @Composable () -> Unit = {
    Text("Escribe tu mensaje…", color = if (darkMode) Color(0xFF8A8A8A) else Color(0xFF9A9A9A))
}

/** The count of typed characters against the 240 the field takes. */
internal fun guinoSupportingText(darkMode: Boolean, guinoMessage: MutableState<String>): @Composable () -> Unit = {
    Text("${guinoMessage.value.length}/240", color = if (darkMode) Color(0xFF8A8A8A) else Color(0xFF777777))
}
