/*
 * Adapts an owner-id callback to openStories. It forwards the scope, context and the two story
 * states captured at construction, along with the id it receives.
 */
package app.sinfiltro.nativeapp

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class ViewerStoryOpenHandler(
    private val storyScope: CoroutineScope,
    private val context: Context,
    private val storyItems: MutableState<List<NativeStoryItem>>,
    private val showStoryViewer: MutableState<Boolean>
) : (Int) -> Unit {
    override fun invoke(ownerId: Int) {
        openStories(storyScope, context, storyItems, showStoryViewer, ownerId)
    }
}
