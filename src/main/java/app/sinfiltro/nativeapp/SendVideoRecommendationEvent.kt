/*
 * Reports how long a feed video was watched to the recommendation API, and ignores any failure.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient

private suspend fun sendVideoRecommendationEvent(
    postId: Int,
    authorId: Int,
    watchedMs: Long
) {
    runCatching {
        // Watch times of 8 000 ms or more are sent as complete, so 5 000 ms is sent as view.
        ApiClient.api.recommendationEvent(
            "feed",
            postId,
            authorId,
            if (watchedMs >= 8_000L) "complete" else "view",
            watchedMs
        )
    }
}
