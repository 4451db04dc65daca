/*
 * Sends a feed recommendation event and swallows any failure.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient

internal suspend fun recordRecommendationEvent(postId: Int, creatorId: Int, elapsedMs: Long) {
    runCatching {
        // 8000 ms or more reports complete; 7999 reports view.
        ApiClient.api.recommendationEvent(
            "feed",
            postId,
            creatorId,
            if (elapsedMs >= 8_000L) "complete" else "view",
            elapsedMs
        )
    }
}
