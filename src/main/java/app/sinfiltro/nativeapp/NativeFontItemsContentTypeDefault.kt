package app.sinfiltro.nativeapp

/**
 * A content-type function that returns null for any argument.
 */
internal object NativeFontItemsContentTypeDefault : (Any?) -> Any? by { null }
