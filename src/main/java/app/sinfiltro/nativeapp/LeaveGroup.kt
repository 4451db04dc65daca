/*
 * Sends the "salir" group action for the conversation and discards both the response and any
 * failure.
 *
 * The second leaveGroup, the membership one, removes the current user from one group through a
 * dedicated leave endpoint (salir_grupo.php). On an "ok" reply it closes the selected action and
 * reloads the groups. Busy is raised for the whole request, and every failure is reported only
 * through groupActionError.
 */
package app.sinfiltro.nativeapp

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeGroupItemDto

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

suspend fun leaveGroup(conversationId: Int) {
    runCatching { ApiClient.api.groupActivity(conversationId, "salir", "") }
}

internal suspend fun leaveGroup(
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
        val response = ApiClient.api.leaveNativeGroup(selected.id)
        // A body that is not a JSON object makes this constructor throw, and the catch below then
        // shows that exception's message.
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
            // The message falls back in three steps: a reply carrying only "mensaje" shows that
            // text, and a reply with neither key shows the fixed text.
            groupActionError.value = result.optString("error", result.optString("mensaje", "No se pudo salir del grupo."))
        }
    } catch (e: Exception) {
        groupActionError.value = e.message ?: "No se pudo salir del grupo."
    }
    groupActionBusy.value = false
}
