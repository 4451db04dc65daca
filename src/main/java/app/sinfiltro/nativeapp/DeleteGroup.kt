/*
 * Deletes a group through the same group-index action endpoint used for marking as read; only the
 * action name and messages differ. On success the selection is cleared before the reload so the
 * action UI closes. Otherwise the server's error, or a creator-only fallback, is shown.
 */
package app.sinfiltro.nativeapp

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeGroupItemDto

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal suspend fun deleteGroup(
    selected: NativeGroupItemDto,
    groupActionBusy: MutableState<Boolean>,
    groupActionError: MutableState<String>,
    selectedGroupAction: MutableState<NativeGroupItemDto?>,
    scope: CoroutineScope,
    query: MutableState<String>,
    groupLoadGeneration: MutableIntState,
    groupCachePrefs: SharedPreferences,
    groups: MutableState<List<NativeGroupItemDto>>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
) {
    groupActionBusy.value = true
    groupActionError.value = ""
    try {
        val response = ApiClient.api.groupIndexAction("eliminar_grupo", selected.id)
        val result = JSONObject(response.string())
        if (result.optBoolean("ok")) {
            selectedGroupAction.value = null
            loadNativeGroupsWithCache(
                scope = scope,
                query = query,
                groupLoadGeneration = groupLoadGeneration,
                groupCachePrefs = groupCachePrefs,
                groups = groups,
                loading = loading,
                error = error,
            )
        } else {
            // The fixed creator-only text appears whenever the reply lacks an "error" key,
            // whatever the actual failure was.
            groupActionError.value = result.optString("error", "Solo el creador puede eliminar el grupo.")
        }
    } catch (e: Exception) {
        groupActionError.value = e.message ?: "No se pudo eliminar el grupo."
    }
    // This line runs after both branches and after the catch, since every Exception from the
    // request or parsing is caught above.
    groupActionBusy.value = false
}
