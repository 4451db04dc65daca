/*
 * Reports, when the viewer closes, how long its post was on screen since it opened: a "view", or
 * a "complete" from 8 seconds on (recordRecommendationEvent). Nothing is sent without a post.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableLongState
import app.sinfiltro.nativeapp.data.PostDto
import kotlinx.coroutines.CoroutineScope

internal fun finishFeedRecommendationView(scope: CoroutineScope, pendingViewerStartedAt: MutableLongState, post: PostDto?) {
    if (post == null) return
    val elapsedMs = System.currentTimeMillis() - pendingViewerStartedAt.longValue
    scope.launchSafely { recordRecommendationEvent(post.id, post.user_id, elapsedMs) }
}
