/*
 * Sends a group chat's blur percentage to the server and stores that value in the group config
 * only when the reply says ok.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import org.json.JSONObject

internal suspend fun saveGroupBlur(conversationId: Int, blurPct: Int, groupConfig: MutableState<NativeGroupPageConfig>) {
    // Failures are ignored silently
    runCatching {
        val csrf = groupConfig.value.fondoCsrf
        val response = ApiClient.api.groupBgAction(conversationId, "guardar_blur_fondo_chat_grupo", csrf, blurPct)
        val json = JSONObject(response.string())
        // On a failed reply the config keeps its old fondoBlurPct.
        if (json.optBoolean("ok")) groupConfig.value = groupConfig.value.copy(fondoBlurPct = blurPct)
    }
}
