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
import android.widget.Toast
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeGroupItemDto
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

@Composable
internal fun CoroutineScope.UploadStoryButton(
    context: Context,
    groupId: Int,
    currentUserId: Int,
    uploadingStory: MutableState<Boolean>,
    storyTitle: MutableState<String>,
    pendingStoryUri: MutableState<Uri?>,
    loadingStories: MutableState<Boolean>,
    storiesError: MutableState<String>,
    group: MutableState<NativeGroupItemDto?>,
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
        ProfilePublishButtonContent(uploadingStory)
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
    storiesError: MutableState<String>,
    group: MutableState<NativeGroupItemDto?>,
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

/**
 * Copies the picked file into the cache and sends it, with its title, as a story of the group
 * (multipart perfil_grupo.php, file part "archivo"), then reloads the group's stories. A refusal
 * or a failed send is shown in a toast after the reload; the cached copy is removed either way.
 */
internal suspend fun uploadPickedGroupStory(
    context: Context,
    groupId: Int,
    pickedUri: Uri,
    title: String,
    loadingStories: MutableState<Boolean>,
    storiesError: MutableState<String>,
    group: MutableState<NativeGroupItemDto?>,
    groupStories: MutableState<List<GroupStoryRow>>,
    currentUserId: Int,
) {
    val failure = try {
        val file = copyPickedStoryToCache(context, pickedUri)
        try {
            val text = "text/plain; charset=utf-8".toMediaTypeOrNull()
            val mime = context.contentResolver.getType(pickedUri) ?: "application/octet-stream"
            val archivo = MultipartBody.Part.createFormData("archivo", file.name, file.asRequestBody(mime.toMediaTypeOrNull()))
            val reply = JSONObject(ApiClient.api.uploadGroupStory(groupId, "subir_historia_grupo".toRequestBody(text), title.trim().toRequestBody(text), archivo).string())
            if (reply.optBoolean("ok")) null else reply.optString("mensaje", "No se pudo publicar la historia.")
        } finally {
            file.delete()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e.message ?: "No se pudo publicar la historia."
    }
    LoadGroupStoriesAction(groupId, loadingStories, storiesError, currentUserId, group, groupStories)()
    if (failure != null) Toast.makeText(context, failure, Toast.LENGTH_SHORT).show()
}
