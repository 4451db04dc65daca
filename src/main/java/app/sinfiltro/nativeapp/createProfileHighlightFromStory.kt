/*
 * Asks the server to add a story to the profile highlights, reads its JSON reply, and when the
 * reply carries ok true reloads the highlight list from the current user before showing a toast.
 * Whatever the outcome, the busy flag and the chosen story id are reset at the end so the story
 * screen can act again.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.ProfileHighlightDto
import org.json.JSONObject

internal suspend fun createProfileHighlightFromStory(
    storyId: Int,
    title: String,
    storyContext: Context,
    profileHighlights: MutableState<List<ProfileHighlightDto>>,
    storyActionBusy: MutableState<Boolean>,
    highlightStoryId: MutableIntState,
) {
    // Network errors and unparsable replies both land in onFailure, since the request and the JSON
    // parse share one runCatching.
    runCatching {
        val response = ApiClient.api.createProfileHighlight(
            storyId = storyId,
            title = title,
        )
        JSONObject(response.string())
    }.onSuccess { json ->
        if (!json.optBoolean("ok")) {
            Toast.makeText(storyContext, json.optString("message", "No se pudo crear la destacada."), Toast.LENGTH_SHORT).show()
            return@onSuccess
        }
        // Reload the highlights from the profile; keep the current list if that fails
        runCatching {
            val me = ApiClient.api.me().user
            profileHighlights.value = me?.highlights ?: profileHighlights.value
        }.onFailure {
            profileHighlights.value = profileHighlights.value
        }
        Toast.makeText(storyContext, "Historia añadida a destacadas.", Toast.LENGTH_SHORT).show()
    }.onFailure {
        Toast.makeText(storyContext, "Error al crear la destacada.", Toast.LENGTH_SHORT).show()
    }
    // Reached on every path, including the early return above, which only leaves the onSuccess
    // lambda.
    storyActionBusy.value = false
    highlightStoryId.intValue = 0
}
