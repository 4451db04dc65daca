/*
 * Routes a post click. Group posts open their group chat through onOpen. Any other post opens in
 * the viewer with the same resets that ViewerOpenPostAction applies.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.PostDto

internal class ViewerPostClickHandler(
    private val post: PostDto,
    private val onOpen: (String) -> Unit,
    private val viewerExpanded: MutableState<Boolean>,
    private val viewerCommentSheetOpen: MutableState<Boolean>,
    private val viewerControlsVisible: MutableState<Boolean>,
    private val viewerPost: MutableState<PostDto?>
) : (PostDto) -> Unit {
    override fun invoke(it: PostDto) {
        // The branch and the opened post both come from the post given at construction, not from
        // the clicked argument. For example, a group_id of 12 opens the chat path ending in id=12.
        if (post.group_id > 0) {
            onOpen("chatgrupales/chat_grupos.php?id=${post.group_id}")
        } else {
            viewerExpanded.value = false
            viewerCommentSheetOpen.value = false
            viewerControlsVisible.value = true
            viewerPost.value = post
        }
    }
}
