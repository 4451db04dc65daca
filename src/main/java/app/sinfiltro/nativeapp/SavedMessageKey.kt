/*
 * Turns an item-to-key function into an index-to-key function over items; an out-of-range index
 * throws.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.NativeSavedMessageDto

class SavedMessageKey(
    private val key: (NativeSavedMessageDto) -> Any,
    private val items: List<NativeSavedMessageDto>,
)  : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
