/*
 * Sends a story like to the API, copies the reply into the liked flag and count, and shows a toast
 * when the server refuses or the request fails.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.ApiClient

import org.json.JSONObject

internal suspend fun likeStory(story: NativeStoryItem, context: Context, liked: MutableState<Boolean>, likes: MutableIntState) {
    runCatching {
        val response = ApiClient.api.likeAvatarStory(storyId = story.id, ownerId = story.ownerId).string()
        val json = JSONObject(response)
        if (json.optBoolean("ok")) {
            // The server's liked value is used rather than toggling locally.
            liked.value = json.optBoolean("liked")
            // A missing total keeps the current count.
            likes.intValue = json.optInt("total", likes.intValue)
        } else {
            Toast.makeText(context, json.optString("mensaje", "No se pudo dar Me gusta."), Toast.LENGTH_SHORT).show()
        }
    }.onFailure {
        Toast.makeText(context, "No se pudo conectar para dar Me gusta.", Toast.LENGTH_SHORT).show()
    }
}
