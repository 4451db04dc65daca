/*
 * Fetches the group's saved game theme and writes it into shared state only when the response is
 * ok and names a non-blank theme; failures are swallowed.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import org.json.JSONObject

suspend fun loadActiveGameTheme(
  conversationId: Int,
  activeGameTheme: MutableState<String>
) {
  runCatching {
    val json = JSONObject(ApiClient.api.groupThemeAction(conversationId, "obtener_tema_fondo").string())
    if (json.optBoolean("ok")) json.optString("tema", "").takeIf { it.isNotBlank() }?.let { tema ->
      activeGameTheme.value = tema
    }
  }
}
