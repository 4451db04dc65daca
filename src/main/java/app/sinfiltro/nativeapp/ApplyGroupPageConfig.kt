/*
 * Merges the fetched group page config into local state, keeping background values already loaded,
 * and seeds theme and blur only where nothing was set yet.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

suspend fun applyGroupPageConfig(
  conversationId: Int,
  savedTheme: String,
  groupConfig: MutableState<NativeGroupPageConfig>,
  activeGameTheme: MutableState<String>,
  customBackground: MutableState<String?>,
  backgroundBlur: MutableFloatState
) {
  val pageConfig = fetchGroupPageConfig(conversationId)
  val current = groupConfig.value
  // A non-blank fondoArchivo and a positive fondoBlurPct already in state win over the page
  // config, so values set earlier by loadGroupBackground survive.
  groupConfig.value = current.copy(
    themeInitial = pageConfig.themeInitial,
    themeCsrf = pageConfig.themeCsrf,
    canChangeTheme = pageConfig.canChangeTheme,
    fondoCsrf = pageConfig.fondoCsrf,
    canChangeFondo = pageConfig.canChangeFondo,
    fondoArchivo = groupConfig.value.fondoArchivo.ifBlank { pageConfig.fondoArchivo },
    fondoBlurPct = groupConfig.value.fondoBlurPct.takeIf { it > 0 } ?: pageConfig.fondoBlurPct
  )
  // A theme the user already saved takes priority over the group's initial theme.
  if (pageConfig.themeInitial.isNotBlank() && savedTheme.isBlank()) {
    activeGameTheme.value = pageConfig.themeInitial
  }
  if (
    customBackground.value == null &&
    pageConfig.fondoBlurPct > 0 &&
    backgroundBlur.floatValue == 0f
  ) {
    backgroundBlur.floatValue = pageConfig.fondoBlurPct / 100f * 20f
  }
}
