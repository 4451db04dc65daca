/*
 * Key function that gives null for every item, whatever it holds.
 */
package app.sinfiltro.nativeapp

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
