/*
 * Renders a button that uploads the picked story file, with its typed title, to a group, sharing
 * Compose state with the rest of the screen. A click launches a coroutine on the receiver scope
 * through launchSafely. That coroutine raises the uploading flag and hands the work to
 * uploadPickedGroupStory. On normal return it clears the title and the picked Uri, and it always
 * lowers the flag afterwards. The button is disabled while an upload runs or when the title is
 * blank.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.net.Uri
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.sinfiltro.nativeapp.data.NativeGroupItemDto
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun CoroutineScope.UploadStoryButton(
    context: Context,
    groupId: Int,
    currentUserId: Int,
    uploadingStory: MutableState<Boolean>,
    storyTitle: MutableState<String>,
    pendingStoryUri: MutableState<Uri?>,
    loadingStories: MutableState<Boolean>,
    storiesError: MutableState<String?>,
    group: MutableState<NativeGroupItemDto>,
    groupStories: MutableState<List<GroupStoryRow>>,
) {
    val scope = this
    TextButton(
        // The click handler is only rebuilt when the scope, context, group or user changes.
        onClick = remember(scope, context, groupId, currentUserId) {
            {
                // The title and Uri are read from the state holders when the click happens, so
                // text typed after the lambda was remembered is still sent.
                scope.launchStoryUpload(
                    context = context,
                    groupId = groupId,
                    currentUserId = currentUserId,
                    uploadingStory = uploadingStory,
                    storyTitle = storyTitle,
                    pendingStoryUri = pendingStoryUri,
                    loadingStories = loadingStories,
                    storiesError = storiesError,
                    group = group,
                    groupStories = groupStories,
                )
            }
        },
        enabled = !uploadingStory.value && storyTitle.value.isNotBlank(),
    ) {
        // The label follows the uploading flag, so it changes as soon as an upload starts or ends.
        UploadStoryButtonLabel(uploadingStory = uploadingStory.value)
    }
}

private fun CoroutineScope.launchStoryUpload(
    context: Context,
    groupId: Int,
    currentUserId: Int,
    uploadingStory: MutableState<Boolean>,
    storyTitle: MutableState<String>,
    pendingStoryUri: MutableState<Uri?>,
    loadingStories: MutableState<Boolean>,
    storiesError: MutableState<String?>,
    group: MutableState<NativeGroupItemDto>,
    groupStories: MutableState<List<GroupStoryRow>>,
) {
    // With no picked Uri the click does nothing: no coroutine starts and the uploading flag stays
    // false.
    val target = pendingStoryUri.value ?: return
    launchSafely {
        // The flag is raised before the upload is awaited, which disables the button and blocks a
        // second launch while this one runs.
        uploadingStory.value = true
        try {
            uploadPickedGroupStory(
                context = context,
                groupId = groupId,
                pickedUri = target,
                title = storyTitle.value,
                loadingStories = loadingStories,
                storiesError = storiesError,
                group = group,
                groupStories = groupStories,
                currentUserId = currentUserId,
            )
            // The title and Uri are cleared only after the upload returns normally; if it throws,
            // both stay set so the user can try again.
            storyTitle.value = ""
            pendingStoryUri.value = null
        } finally {
            // The finally block lowers the flag even on failure or cancellation; without it the
            // button would stay disabled.
            uploadingStory.value = false
        }
    }
}
