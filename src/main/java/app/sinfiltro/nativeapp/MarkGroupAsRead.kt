/*
 * Marks one group as read on the server through the shared group-index action endpoint. On an "ok"
 * reply it clears the selection and reloads the group list. groupActionBusy and groupActionError
 * carry the progress and any message to the UI. The remaining state holders are only passed
 * through to loadNativeGroupsWithCache.
 */
package app.sinfiltro.nativeapp

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeGroupItemDto

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal suspend fun markGroupAsRead(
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
    // Clearing the old message first stops an earlier failure from showing during a new attempt.
    groupActionError.value = ""
    try {
        val response = ApiClient.api.groupIndexAction("marcar_leido", selected.id)
        val result = JSONObject(response.string())
        // optBoolean yields false when "ok" is missing or not a boolean, so such a reply is
        // handled as a failure.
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
            groupActionError.value = result.optString("error", "No se pudo marcar como leído.")
        }
    } catch (e: Exception) {
        groupActionError.value = e.message ?: "Error de conexión."
    }
    groupActionBusy.value = false
}
