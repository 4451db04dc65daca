/*
 * Posts a comment on a story, and on success clears the draft and reloads the whole comment list
 * into Compose state. A sending flag wraps the exchange, and any failure shows a toast.
 * sendStoryComment is the viewer's send button: it posts the trimmed draft in the viewer's scope.
 * loadStoryComments fills the list when the viewer's comments sheet opens.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeStoryCommentDto
import org.json.JSONArray
import org.json.JSONObject

suspend fun postStoryComment(
    storyCommentSending: MutableState<Boolean>,
    story: NativeStoryItem,
    textToSend: String,
    context: Context,
    storyCommentDraft: MutableState<String>,
    storyComments: MutableState<List<NativeStoryCommentDto>>,
) {
    // The flag is reset at the end on every path, because runCatching swallows exceptions and the
    // early return only leaves the lambda.
    storyCommentSending.value = true
    runCatching {
        val payload = JSONObject(ApiClient.api.addAvatarStoryComment(storyId = story.id, comment = textToSend).string())
        // A missing "ok" counts as failure, and the server's "mensaje" is preferred over the
        // generic text.
        if (!payload.optBoolean("ok")) {
            Toast.makeText(context, payload.optString("mensaje", "No se pudo publicar el comentario."), Toast.LENGTH_SHORT).show()
            return@runCatching
        }
        // The draft is cleared as soon as the post succeeds, even if the refresh below fails.
        storyCommentDraft.value = ""
        val refreshed = JSONObject(ApiClient.api.avatarStoryComments(storyId = story.id).string())
        // If the refresh is not ok, the old list stays, and a thrown refresh error still shows the
        // failure toast.
        if (refreshed.optBoolean("ok")) {
            val comments = refreshed.optJSONArray("comentarios") ?: JSONArray()
            storyComments.value = buildList {
                for (index in 0 until comments.length()) {
                    // Non-object entries are skipped.
                    val item = comments.optJSONObject(index) ?: continue
                    // A blank photo becomes null; otherwise absoluteUrl's result is used, or the
                    // raw path if it returns null.
                    add(
                        NativeStoryCommentDto(
                            id = item.optInt("id"),
                            nombre = item.optString("nombre"),
                            usuario = item.optString("usuario"),
                            comentario = item.optString("comentario"),
                            foto_perfil = item.optString("foto_perfil").takeIf { it.isNotBlank() }?.let { absoluteUrl(it) ?: it },
                            fecha = item.optString("fecha"),
                            verified = item.optBoolean("verified", false),
                        )
                    )
                }
            }
        }
    }.onFailure {
        Toast.makeText(context, "No se pudo publicar el comentario.", Toast.LENGTH_SHORT).show()
    }
    storyCommentSending.value = false
}

internal fun sendStoryComment(
    scope: CoroutineScope,
    story: NativeStoryItem,
    storyCommentDraft: MutableState<String>,
    @Suppress("UNUSED_PARAMETER") storyCommentsLoading: MutableState<Boolean>,
    storyCommentSending: MutableState<Boolean>,
    storyComments: MutableState<List<NativeStoryCommentDto>>,
    context: Context,
) {
    val textToSend = storyCommentDraft.value.trim()
    scope.launchSafely { postStoryComment(storyCommentSending, story, textToSend, context, storyCommentDraft, storyComments) }
}

internal suspend fun loadStoryComments(
    story: NativeStoryItem,
    context: Context,
    storyComments: MutableState<List<NativeStoryCommentDto>>,
    storyCommentsLoading: MutableState<Boolean>,
) {
    storyCommentsLoading.value = true
    runCatching {
        val payload = JSONObject(ApiClient.api.avatarStoryComments(storyId = story.id).string())
        if (!payload.optBoolean("ok")) error(payload.optString("mensaje").ifBlank { "No se pudieron cargar los comentarios." })
        val comments = payload.optJSONArray("comentarios") ?: JSONArray()
        storyComments.value = Gson().fromJson(comments.toString(), Array<NativeStoryCommentDto>::class.java).toList()
    }.onFailure {
        Toast.makeText(context, it.message ?: "No se pudieron cargar los comentarios.", Toast.LENGTH_SHORT).show()
    }
    storyCommentsLoading.value = false
}
