/*
 * Scrolls a chat list to the display group holding a quoted message when invoked as a callback.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.NativeMessageDto
import kotlinx.coroutines.CoroutineScope

private class ScrollToQuotedMessageAction(
    private val scope: CoroutineScope,
    private val messages: MutableState<List<NativeMessageDto>>,
    private val quotedId: Int,
    private val listState: LazyListState
) : () -> Unit {
    override fun invoke() {
        val displayGroups = nativeChatDisplayGroups(messages.value, true)
        // The index counts groups, not messages: with groups [4,5],[9] and quotedId 9 it is 1, and
        // -1 when absent skips the scroll.
        val index = displayGroups.indexOfFirst { group -> group.any { it.id == quotedId } }
        if (index >= 0) scope.launchSafely { listState.animateScrollToItem(index) }
    }
}
