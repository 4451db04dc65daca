/*
 * Takes a post chosen inside the viewer into the feed: the feed's copy of that post is replaced
 * by the chosen one (its likes, comments and coins as last seen) and the feed is kept offline
 * again for the signed-in user.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.PostDto

internal suspend fun openSelectedPost(post: PostDto, context: Context, posts: MutableState<List<PostDto>>) {
    posts.value = posts.value.map { if (it.id == post.id) post else it }
    persistFeed(posts.value, ApiClient.cachedUser()?.id ?: 0, context)
}
