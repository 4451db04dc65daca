/*
 * Publishes a post in its plain form: a text box whose text goes to publicar.php (multipart, an
 * ordinary post with an empty file part), then onCreated returns to the feed and reloads it. The
 * server's refusal or a connection error shows under the button.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.UserDto
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

@Composable
internal fun NativePublishScreen(
    isDarkMode: Boolean,
    onBack: () -> Unit,
    onCreated: () -> Unit,
    currentUser: UserDto?,
    isGhostMode: Boolean,
    onDarkModeToggle: () -> Unit,
    onOpenHomeSearch: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenPanel: () -> Unit,
    onOpenProfile: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var text by rememberSaveable { mutableStateOf("") }
    var busy by rememberSaveable { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf("") }
    NativeScreenScaffold(title = "Publicar", onBack = onBack) {
        OutlinedTextField(text, { text = it }, label = { Text("¿Qué quieres compartir?") }, modifier = Modifier.fillMaxWidth())
        Button(
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            onClick = {
                busy = true
                scope.launchSafely {
                    fun part(value: String) = value.toRequestBody()
                    message = try {
                        val response = ApiClient.api.publishNative(
                            part("normal"), part("normal"), part("0"), part("0"), part("texto"), part(text),
                            part(""), part("0"), part("0"),
                            MultipartBody.Part.createFormData("archivo", "", ByteArray(0).toRequestBody()),
                        )
                        response.body()?.close()
                        if (response.isSuccessful) "" else "No se pudo publicar (${response.code()})."
                    } catch (e: Exception) {
                        e.message ?: "No se pudo conectar con Sin/Filtro."
                    }
                    busy = false
                    if (message.isEmpty()) onCreated()
                }
            }
        ) { Text(if (busy) "Publicando…" else "Publicar") }
        if (message.isNotBlank()) Text(message, color = Red)
    }
}
