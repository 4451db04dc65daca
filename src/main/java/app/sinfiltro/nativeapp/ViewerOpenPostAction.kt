/*
 * Opens one post in the viewer. It first collapses the viewer, closes the comment sheet and shows
 * the controls, and only then sets the viewed post.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.PostDto

private class ViewerOpenPostAction(
    private val post: PostDto,
    private val viewerExpanded: MutableState<Boolean>,
    private val viewerCommentSheetOpen: MutableState<Boolean>,
    private val viewerControlsVisible: MutableState<Boolean>,
    private val viewerPost: MutableState<PostDto?>
) : () -> Unit {
    override fun invoke() {
        // Resetting these flags first means a newly opened post never inherits an expanded view or
        // an open comment sheet.
        viewerExpanded.value = false
        viewerCommentSheetOpen.value = false
        viewerControlsVisible.value = true
        viewerPost.value = post
    }
}
