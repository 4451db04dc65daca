/*
 * Adapts a per-item key function into a lookup by list index.
 */
package app.sinfiltro.nativeapp

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * An out-of-range index throws from the list access.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
