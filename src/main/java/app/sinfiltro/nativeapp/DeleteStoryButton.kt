/*
 * Shows a confirm button that deletes the story held in pendingDeleteStory from the group through
 * the API. On an ok response it removes the story from the shared list, moves the selected index
 * and hides the viewer if no stories are left.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun DeleteStoryButton(
    scope: CoroutineScope,
    groupId: Int,
    selectedStoryIndex: MutableIntState,
    context: Context,
    pendingDeleteStory: MutableState<NativeStoryItem?>,
    groupStories: MutableState<List<GroupStoryRow>>,
    showStoryViewer: MutableState<Boolean>,
) {
    TextButton(onClick = {
        val story = pendingDeleteStory.value
        pendingDeleteStory.value = null
        val row = groupStories.value.firstOrNull { it.id == story?.id }
        if (row != null) {
            scope.launchSafely {
                runCatching {
                    // Network errors and a body that is not JSON both land in onFailure.
                    JSONObject(ApiClient.api.deleteGroupStory(groupId, storyId = row.id).string())
                }.onSuccess { json ->
                    if (json.optBoolean("ok")) {
                        val deletedIndex = groupStories.value.indexOfFirst { it.id == row.id }
                        groupStories.value = groupStories.value.filterNot { it.id == row.id }
                        // Keep the viewer on the story that took the deleted one's place, or the last one left
                        selectedStoryIndex.intValue = deletedIndex.coerceAtMost((groupStories.value.size - 1).coerceAtLeast(0))
                        if (groupStories.value.isEmpty()) showStoryViewer.value = false
                        Toast.makeText(context, "Historia eliminada.", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, json.optString("mensaje", "No se pudo eliminar."), Toast.LENGTH_SHORT).show()
                    }
                }.onFailure { Toast.makeText(context, it.message ?: "No se pudo eliminar.", Toast.LENGTH_SHORT).show() }
            }
        }
    }) {
        Text("Eliminar")
    }
}
