/*
 * Reports that a feed post was seen in the list (a "view" with no watch time).
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.PostDto

internal suspend fun recordRecommendationView(post: PostDto, context: Context, posts: MutableState<List<PostDto>>) {
    recordRecommendationEvent(post.id, post.user_id, 0L)
}
