/*
 * Maps a list index to the key of that item, using key.
 */
package app.sinfiltro.nativeapp

internal class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
