/*
 * Scrolls a chat list to the display group holding a quoted message when invoked as a callback.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.NativeMessageDto
import kotlinx.coroutines.CoroutineScope

internal class ScrollToQuotedMessageAction(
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

/**
 * The conversation list's rows in draw order, each the messages it shows: every message has a row
 * of its own. A chronological list (oldest first, as the screen holds and draws it) keeps its
 * order; otherwise the rows run newest first.
 */
internal fun nativeChatDisplayGroups(messages: List<NativeMessageDto>, chronological: Boolean): List<List<NativeMessageDto>> =
    (if (chronological) messages else messages.asReversed()).map { listOf(it) }
