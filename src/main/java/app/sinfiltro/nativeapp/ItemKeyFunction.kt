/*
 * Turns an (index, item) key lambda into a function that takes only the index.
 */
package app.sinfiltro.nativeapp

class ItemKeyFunction(private val key: (Int, Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
