/*
 * Maps an index to the key of the item there; out-of-range indexes throw.
 */
package app.sinfiltro.nativeapp

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
