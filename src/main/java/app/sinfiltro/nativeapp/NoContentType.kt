/*
 * Supplies a content-type function that ignores its argument.
 */
package app.sinfiltro.nativeapp

// Default content type for list items: every item gets none.
private object NoContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
