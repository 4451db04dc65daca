/*
 * Decides whether a message's entrance counts as new, recording seen keys in a shared map; every
 * path ends with messageEntranceStarted set to true.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class MessageEntranceAnimation(
    private val seenMessageAnimationKeys: SnapshotStateMap<Int, Boolean>,
    private val messageAnimationKey: Int,
    private val initialChatPositionReady: MutableState<Boolean>,
    private val messageEntranceStarted: MutableState<Boolean>
) {
    operator fun invoke() {
        // Before the initial chat position is ready, messages are started without storing their
        // key, so they still count as unseen later.
        if (!initialChatPositionReady.value) {
            messageEntranceStarted.value = true
            return
        }
        // A key already in the map returns early without writing to the map again.
        if (seenMessageAnimationKeys[messageAnimationKey] == true) {
            messageEntranceStarted.value = true
            return
        }
        // Remember the key so the entrance animation runs only once per message
        seenMessageAnimationKeys[messageAnimationKey] = true
        messageEntranceStarted.value = true
    }
}
