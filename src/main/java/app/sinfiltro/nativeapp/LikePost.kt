/*
 * Sends a like request for one post and copies the server's like count and liked flag into that
 * post in the shared list. A reply that is not ok, or any thrown exception, shows a short toast
 * and leaves the list unchanged.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.PostDto

internal class LikePost(
    private val post: PostDto,
    private val context: Context,
    private val postsState: MutableState<List<PostDto>>,
) {
    suspend operator fun invoke() {
        try {
            val result = ApiClient.api.like(post.id)
            if (!result.ok) {
                Toast.makeText(
                    context,
                    result.message ?: "No se pudo registrar el me gusta.",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            // Only the post with the matching id is replaced, so a post already removed from the
            // list is not updated.
            val updatedPosts = postsState.value.map {
                if (it.id == post.id) {
                    it.copy(likes = result.likes, liked = result.liked)
                } else {
                    it
                }
            }
            postsState.value = updatedPosts
            // The recommendation event goes out only when the server reports the post as liked.
            if (result.liked) {
                // Failures of the recommendation event are ignored
                runCatching {
                    ApiClient.api.recommendationEvent("feed", post.id, post.user_id, "like")
                }
            }
        } catch (throwable: Exception) {
            Toast.makeText(
                context,
                throwable.message ?: "Error al enviar el me gusta.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}

/*
 * Sends a like for one post and, when the server accepts it, puts the returned like count and
 * liked flag into the shared post list. A refusal or a thrown exception shows a short toast
 * instead.
 */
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
