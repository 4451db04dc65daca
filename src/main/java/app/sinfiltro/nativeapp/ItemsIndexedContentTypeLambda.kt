/*
 * Index-only content-type function over items that gives no per-item distinction, the counterpart
 * of the key adapter.
 */
package app.sinfiltro.nativeapp

class ItemsIndexedContentTypeLambda<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read for bounds checking only; every item has the same (null) content type.
        items[index]
        return null
    }
}
