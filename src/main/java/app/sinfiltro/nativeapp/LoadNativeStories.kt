/*
 * Loads a user's stories from historias/api_avatar.php?usuario_id= into viewer items: each story's
 * file as an absolute URL, whether it is a video, its title, the viewer's like and the like count,
 * its author and date, and whether the signed-in user may delete it (their own). A reply without
 * ok fails with the server's mensaje. openStories loads an owner's stories and opens the viewer
 * with them, or says there are none.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun loadNativeStories(userId: Int): List<NativeStoryItem> {
    val json = JSONObject(ApiClient.api.avatarStories(userId = userId).string())
    if (!json.optBoolean("ok")) error(json.optString("mensaje").ifBlank { "No se pudieron cargar las historias." })
    val stories = json.optJSONArray("historias") ?: return emptyList()
    val me = ApiClient.cachedUser()?.id
    return (0 until stories.length()).mapNotNull { stories.optJSONObject(it) }.map { item ->
        val file = item.optString("archivo")
        NativeStoryItem(
            id = item.optInt("id"),
            ownerId = item.optInt("usuario_id", userId),
            url = absoluteUrl(file) ?: file,
            video = item.optString("tipo") == "video",
            title = item.optString("titulo"),
            liked = item.optBoolean("liked"),
            likes = item.optInt("likes"),
            authorName = cleanNativeDisplayName(item.optString("nombre")),
            authorAvatar = item.optString("foto_perfil"),
            publishedAt = item.optString("fecha_publicacion"),
            canDelete = item.optInt("usuario_id", userId) == me,
        )
    }
}

internal fun openStories(
    scope: CoroutineScope,
    context: Context,
    storyItems: MutableState<List<NativeStoryItem>>,
    showStoryViewer: MutableState<Boolean>,
    ownerId: Int,
) {
    scope.launchSafely {
        runCatching { loadNativeStories(ownerId) }
            .onSuccess { stories ->
                storyItems.value = stories
                if (stories.isNotEmpty()) {
                    showStoryViewer.value = true
                } else {
                    Toast.makeText(context, "No hay historias.", Toast.LENGTH_SHORT).show()
                }
            }
            .onFailure { Toast.makeText(context, it.message ?: "No se pudieron cargar las historias.", Toast.LENGTH_SHORT).show() }
    }
}
