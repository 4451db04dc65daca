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
