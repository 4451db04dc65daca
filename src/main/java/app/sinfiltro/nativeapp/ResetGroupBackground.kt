/*
 * Asks the server to restore a group chat's default background. On success it mirrors the change
 * locally by emptying the config's background file and blur, clearing the Compose state and
 * deleting the cached preference entries.
 */
package app.sinfiltro.nativeapp

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import org.json.JSONObject

internal suspend fun resetGroupBackground(
    conversationId: Int,
    backgroundPrefs: SharedPreferences,
    backgroundKey: String,
    actionBusy: MutableState<Boolean>,
    groupConfig: MutableState<NativeGroupPageConfig>,
    customBackground: MutableState<String?>,
    backgroundBlur: MutableFloatState,
    error: MutableState<String?>
) {
    // This flag is cleared in the finally block, so it drops after success, after an ok=false
    // reply or after a thrown exception.
    actionBusy.value = true
    try {
        val response = ApiClient.api.groupBgAction(
            groupId = conversationId,
            action = "restablecer_fondo_chat_grupo",
            csrf = groupConfig.value.fondoCsrf
        )
        val json = JSONObject(response.string())
        // A reply without "ok" reads as false, so it takes the error branch.
        if (json.optBoolean("ok")) {
            groupConfig.value = groupConfig.value.copy(fondoArchivo = "", fondoBlurPct = 0)
            customBackground.value = null
            backgroundBlur.floatValue = 0f
            // Drop the locally cached background and blur for this chat
            backgroundPrefs.edit().remove("bg_$backgroundKey").remove("blur_$backgroundKey").apply()
        } else error.value = json.optString("error", "No se pudo restablecer el fondo.")
    } catch (e: Exception) {
        // Used when the exception carries no message.
        error.value = e.message ?: "Error al restablecer fondo."
    } finally {
        actionBusy.value = false
    }
}
