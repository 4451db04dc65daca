/*
 * Checkbox handler that sets one key's membership in a Compose-held selection from the checked
 * flag.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

// Adds the key when checked and below the 100-entry cap, otherwise removes it.
internal class ShareItemCheckToggle(
    private val key: String,
    private val shareSelected: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // At 100 entries, even a checked request removes the key.
        shareSelected.value =
            if (checked && shareSelected.value.size < 100) shareSelected.value + key
            else shareSelected.value - key
    }
}
