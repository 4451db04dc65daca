/*
 * Turns an index into a content type by applying contentType to the list item at that position.
 */
package app.sinfiltro.nativeapp

private class NativeGroupThemeContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
