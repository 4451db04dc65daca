/*
 * A key function that ignores its argument and always returns null.
 */
package app.sinfiltro.nativeapp

private val NativeGroupThemeNullKey: (Any?) -> Nothing? = { null }
