/*
 * Opens a post in the full-screen viewer drawn over every page, remembering when it opened so
 * that closing it can report how long it was watched.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.PostDto

internal fun openPostInFeedViewer(
    pendingViewerPost: MutableState<PostDto?>,
    pendingViewerStartedAt: MutableLongState,
    post: PostDto
) {
    pendingViewerStartedAt.longValue = System.currentTimeMillis()
    pendingViewerPost.value = post
}
