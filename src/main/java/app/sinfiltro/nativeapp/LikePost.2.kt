/*
 * Sends a like for one post and, when the server accepts it, puts the returned like count and
 * liked flag into the shared post list. A refusal or a thrown exception shows a short toast
 * instead.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.PostDto

internal suspend fun likePost(
    selected: PostDto,
    context: Context,
    posts: MutableState<List<PostDto>>
) {
    try {
        val response = ApiClient.api.like(selected.id)
        if (response.ok) {
            // Builds a new list rather than editing the old one, so that assigning it to the state
            // triggers recomposition. Only the post with the matching id is copied; every other
            // element keeps its original instance.
            posts.value = posts.value.map { post ->
                if (post.id == selected.id) {
                    post.copy(
                        likes = response.likes,
                        liked = response.liked
                    )
                } else {
                    post
                }
            }
        } else {
            // The server's own message is shown when present; otherwise a fixed fallback text is
            // used.
            Toast.makeText(context, response.message ?: "No se pudo registrar el me gusta.", Toast.LENGTH_SHORT).show()
        }
    } catch (error: Exception) {
        Toast.makeText(context, error.message ?: "Error al enviar el me gusta.", Toast.LENGTH_SHORT).show()
    }
}
