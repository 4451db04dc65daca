/*
 * Turns an (index, item) key function into an index-only one over items.
 */
package app.sinfiltro.nativeapp

class ItemsIndexedKeyLambda<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
