/*
 * A key function that ignores its argument and always returns null.
 */
package app.sinfiltro.nativeapp

object NullKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
