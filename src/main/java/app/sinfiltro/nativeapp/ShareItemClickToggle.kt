/*
 * Click handler that flips one key's membership in a Compose-held set of selected keys.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

// Toggles the key in the share selection; adding is capped at 100 entries.
internal class ShareItemClickToggle(
    private val key: String,
    private val shareSelected: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned rather than mutated, and at 100 entries an absent key is ignored.
        shareSelected.value =
            if (key in shareSelected.value) shareSelected.value - key
            else if (shareSelected.value.size < 100) shareSelected.value + key
            else shareSelected.value
    }
}
