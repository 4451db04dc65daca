/*
 * Wraps loadStories as a suspend callable bound to one group, one user and the states
 * that call updates.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.NativeGroupItemDto

internal class LoadGroupStoriesAction(
    private val groupId: Int,
    private val loadingStories: MutableState<Boolean>,
    private val storiesError: MutableState<String>,
    private val currentUserId: Int,
    private val group: MutableState<NativeGroupItemDto?>,
    private val groupStories: MutableState<List<GroupStoryRow>>
) {
    /**
     * Runs only from a coroutine; each call repeats the load into the same captured states.
     */
    suspend operator fun invoke() {
        loadStories(groupId, loadingStories, storiesError, currentUserId, group, groupStories)
    }
}
