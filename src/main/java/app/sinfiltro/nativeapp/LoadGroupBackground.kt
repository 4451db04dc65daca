/*
 * Reads the group's chat background file and blur percentage into the page config, and sets the
 * blur only when no custom background is chosen; any failure leaves state unchanged.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import org.json.JSONObject

suspend fun loadGroupBackground(
  conversationId: Int,
  groupConfig: MutableState<NativeGroupPageConfig>,
  customBackground: MutableState<String?>,
  backgroundBlur: MutableFloatState
) {
  runCatching {
    val json = JSONObject(ApiClient.api.groupBgAction(conversationId, "obtener_fondo_chat_grupo").string())
    if (json.optBoolean("ok")) {
      val fileName = json.optString("archivo", "")
      val blurPct = json.optInt("blur_pct", 0)
      groupConfig.value = groupConfig.value.copy(fondoArchivo = fileName, fondoBlurPct = blurPct)
      // Blur percentage is scaled onto a 0..20 range
      if (customBackground.value == null && blurPct > 0) {
        // For example, 50 percent gives 50 / 100 * 20 = 10f; zero is skipped, so any existing blur
        // is kept.
        backgroundBlur.floatValue = blurPct / 100f * 20f
      }
    }
  }
}
