/*
 * Sets reactionMessageId to the message id only in a group, only when no messages are selected,
 * and only for an id above zero; otherwise nothing changes.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class ShowReactionPickerAction(
    private val isGroup: Boolean,
    private val msg: NativeMessageDto,
    private val selectedMessageIds: MutableState<Set<Int>>,
    private val reactionMessageId: MutableIntState
) : () -> Unit {
    override fun invoke() {
        if (isGroup && selectedMessageIds.value.isEmpty() && msg.id > 0) {
            reactionMessageId.intValue = msg.id
        }
    }
}
