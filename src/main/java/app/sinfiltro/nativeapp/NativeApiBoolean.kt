/*
 * Reads the loosely typed flags the server sends in `Any?` fields: JSON true, the number 1 and the
 * strings "1" and "true" count as true; anything else, null included, is false.
 */
package app.sinfiltro.nativeapp

internal fun Any?.nativeApiBoolean(): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() == 1
    is String -> trim() == "1" || trim().equals("true", ignoreCase = true)
    else -> false
}
