/*
 * Maps a list index to its item's content type; an index outside the list throws.
 */
package app.sinfiltro.nativeapp

internal class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
