/*
 * Item key selector that returns null for every item, whatever its value.
 */
package app.sinfiltro.nativeapp

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
