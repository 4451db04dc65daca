/*
 * Maps a checkbox's new checked value onto one key's presence in the shared selection.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

// Adds the key when checked and below the 100-entry cap, otherwise removes it.
internal class ShareItemCheckToggleAlt(
    private val key: String,
    private val shareSelected: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // When the set already holds 100 keys, checking removes this key rather than keeping it.
        shareSelected.value =
            if (checked && shareSelected.value.size < 100) shareSelected.value + key
            else shareSelected.value - key
    }
}
