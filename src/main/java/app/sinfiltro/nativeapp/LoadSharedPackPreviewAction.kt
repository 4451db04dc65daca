/*
 * Loads a shared sticker pack preview into Compose states: it shows a placeholder and raises the
 * loading flag, then fetches the pack in a coroutine. On success it stores the pack tagged with
 * the token and name; on a rejected reply or exception it clears the preview and sets an error.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Implements () -> Unit, so an instance can be called like a lambda.
 */
internal class LoadSharedPackPreviewAction(
    private val shareToken: String,
    private val sharedName: String,
    private val scope: CoroutineScope,
    private val sharedPackPreviewState: MutableState<JSONObject?>,
    private val sharedPackLoadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Show a placeholder preview right away while the full pack is fetched
        sharedPackPreviewState.value = JSONObject().put("token", shareToken).put("name", sharedName)
        sharedPackLoadingState.value = true
        scope.launchSafely {
            try {
                val json = ApiClient.api.sharedStickerPack(token = shareToken).string()
                val data = JSONObject(json)
                // optBoolean yields false when "ok" is missing, so such replies count as failures.
                if (!data.optBoolean("ok")) {
                    errorState.value = data.optString("message", "No se pudo cargar el paquete.")
                    sharedPackPreviewState.value = null
                    return@launchSafely
                }
                // A missing "pack" becomes an empty object, so the preview still carries the token
                // and name.
                val pack = data.optJSONObject("pack") ?: JSONObject()
                pack.put("token", shareToken)
                // A blank sharedName falls back to the pack's "nombre", then to "Stickers".
                pack.put("name", sharedName.ifBlank { pack.optString("nombre", "Stickers") })
                sharedPackPreviewState.value = pack
            } catch (error: Exception) {
                errorState.value = error.message ?: "No se pudo cargar el paquete."
                sharedPackPreviewState.value = null
            } finally {
                // The finally block runs after success, an exception or the early return, so
                // loading is cleared on every path.
                sharedPackLoadingState.value = false
            }
        }
    }
}
