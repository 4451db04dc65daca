/*
 * Turns an item-to-content-type function into an index-based one over items; the result may be
 * null.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.NativeSavedMessageDto

class SavedMessageContentType(
    private val contentType: (NativeSavedMessageDto) -> Any?,
    private val items: List<NativeSavedMessageDto>,
)  : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
