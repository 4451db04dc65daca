/*
 * Saves the chosen background theme for a group conversation using the CSRF token held in the
 * group config, then reads the raw reply as JSON. A false ok field or any exception puts a message
 * into the error state.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import okhttp3.ResponseBody
import org.json.JSONObject

internal suspend fun saveChatTheme(
    conversationId: Int,
    chosenTheme: String,
    themeSaving: MutableState<Boolean>,
    groupConfig: MutableState<NativeGroupPageConfig>,
    error: MutableState<String?>,
    showThemePickerDialog: MutableState<Boolean>,
) {
    themeSaving.value = true
    try {
        val csrf = groupConfig.value.themeCsrf
        val raw = ApiClient.api.groupThemeAction(
            groupId = conversationId,
            action = "guardar_tema_fondo",
            theme = chosenTheme,
            csrf = csrf,
        ).string()
        val json = JSONObject(raw)
        // optBoolean returns false when ok is absent, so a reply without that field counts as a
        // failure.
        if (!json.optBoolean("ok")) {
            error.value = json.optString("error", "No se pudo guardar el tema.")
        }
    } catch (e: Exception) {
        error.value = e.message ?: "Error al guardar el tema."
    } finally {
        // The picker closes whether or not the save succeeded
        themeSaving.value = false
        showThemePickerDialog.value = false
    }
}
