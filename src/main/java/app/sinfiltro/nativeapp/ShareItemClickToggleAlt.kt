/*
 * Tap handler that adds or removes one key in a shared selection set.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

// Toggles the key in the share selection; adding is capped at 100 entries.
internal class ShareItemClickToggleAlt(
    private val key: String,
    private val shareSelected: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // Building a fresh set lets state readers see the change; a full set leaves absent keys
        // out.
        shareSelected.value =
            if (key in shareSelected.value) shareSelected.value - key
            else if (shareSelected.value.size < 100) shareSelected.value + key
            else shareSelected.value
    }
}
