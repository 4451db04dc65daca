/*
 * Turns an index into a key by applying key to the item at that position; an out-of-range index
 * throws.
 */
package app.sinfiltro.nativeapp

private class NativeGroupThemeKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
