/*
 * Reveals a secret message through the API, shows its text briefly, then removes the message from
 * the list. The work runs in the scope via launchSafely, and results reach the UI through
 * revealedSecretTexts, messages and error.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeMessageDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject

internal class RevealSecretMessageAction(
    private val scope: CoroutineScope,
    private val msg: NativeMessageDto,
    private val revealedSecretTexts: SnapshotStateMap<Int, String>,
    private val messages: MutableState<List<NativeMessageDto>>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launchSafely {
            try {
                val response = ApiClient.api.revealPrivateSecret(msg.id).string()
                val json = JSONObject(response)
                // A missing or false ok flag counts as failure: the message is still removed, and
                // a default error is used if the server sends none.
                if (!json.optBoolean("ok")) {
                    error.value = json.optString("error", "Este mensaje ya no está disponible.")
                    messages.value = messages.value.filterNot { it.id == msg.id }
                    return@launchSafely
                }
                // Show the secret text briefly, then drop the message from the conversation
                revealedSecretTexts[msg.id] = json.optString("mensaje", "")
                // The text stays in revealedSecretTexts for 1500 ms before both are removed.
                delay(1500)
                revealedSecretTexts.remove(msg.id)
                messages.value = messages.value.filterNot { it.id == msg.id }
            } catch (e: Exception) {
                // Request or parse failures set error and leave the message in the list.
                error.value = e.message ?: "No se pudo revelar el mensaje."
            }
        }
    }
}
