/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package app.sinfiltro.nativeapp

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * A null content type passes through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
