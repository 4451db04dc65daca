/*
 * Asks the server to remove one highlight and, when the JSON reply carries ok true, drops it from
 * the local list instead of fetching the profile again. Toasts report each outcome, and the busy
 * flag and pending removal id are cleared afterwards.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.ProfileHighlightDto
import org.json.JSONObject

internal suspend fun deleteProfileHighlightFromStory(
    highlightId: Int,
    storyContext: Context,
    profileHighlights: MutableState<List<ProfileHighlightDto>>,
    storyActionBusy: MutableState<Boolean>,
    pendingRemoveHighlightId: MutableIntState,
) {
    runCatching {
        val response = ApiClient.api.deleteProfileHighlight(highlightId = highlightId)
        JSONObject(response.string())
    }.onSuccess { json ->
        if (json.optBoolean("ok")) {
            // Every entry with that id is removed; for example ids 3, 7, 9 with highlightId 7
            // leave 3 and 9, and an id not in the list leaves it unchanged.
            profileHighlights.value = profileHighlights.value.filterNot { it.id == highlightId }
            Toast.makeText(storyContext, "Quitada de destacadas.", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(storyContext, json.optString("message", "No se pudo quitar la destacada."), Toast.LENGTH_SHORT).show()
        }
    }.onFailure {
        Toast.makeText(storyContext, "Error al quitar la destacada.", Toast.LENGTH_SHORT).show()
    }
    storyActionBusy.value = false
    pendingRemoveHighlightId.intValue = 0
}
