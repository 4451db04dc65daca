/*
 * Sends a "rechazado" response for a received guiño and reports the result in a toast. Only an ok
 * response clears incomingGuino, so a failed reply keeps the guiño in place.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.GuinoDto

internal suspend fun rejectGuino(
    received: GuinoDto,
    context: Context,
    incomingGuino: MutableState<GuinoDto?>
) {
    // A thrown exception becomes a long toast showing its message, or a fixed fallback text when
    // the message is null.
    runCatching {
        val response = ApiClient.api.respondGuino(guinoId = received.id, answer = "rechazado")
        if (response.ok) {
            incomingGuino.value = null
            Toast.makeText(context, "Guiño rechazado.", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, response.message ?: "No se pudo responder.", Toast.LENGTH_LONG).show()
        }
    }.onFailure { e ->
        Toast.makeText(context, e.message ?: "No se pudo responder.", Toast.LENGTH_LONG).show()
    }
}
