/*
 * Deletes one of the signed-in user's stories (perfil.php eliminar_historia) once its removal is
 * confirmed on the profile, then reloads the profile's stories so the row drops it. Toasts report
 * each outcome, and the busy flag and pending id are cleared afterwards.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import org.json.JSONObject

internal suspend fun deleteProfileStory(
    storyId: Int,
    userId: Int,
    storyContext: Context,
    profileStoryItems: MutableState<List<NativeStoryItem>>,
    storyActionBusy: MutableState<Boolean>,
    pendingDeleteStoryId: MutableIntState,
) {
    runCatching {
        val json = JSONObject(ApiClient.api.deleteProfileStory(storyId = storyId).string())
        if (!json.optBoolean("ok")) error(json.optString("mensaje").ifBlank { "No se pudo eliminar la historia." })
        profileStoryItems.value = loadNativeStories(userId)
    }.onSuccess {
        Toast.makeText(storyContext, "Historia eliminada.", Toast.LENGTH_SHORT).show()
    }.onFailure {
        Toast.makeText(storyContext, it.message ?: "No se pudo eliminar la historia.", Toast.LENGTH_SHORT).show()
    }
    storyActionBusy.value = false
    pendingDeleteStoryId.intValue = 0
}
