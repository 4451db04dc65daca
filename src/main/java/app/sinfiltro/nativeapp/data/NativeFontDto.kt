/*
 * Pairs a nombre with an archivo string, both defaulting to empty.
 */
package app.sinfiltro.nativeapp.data

data class NativeFontDto(
    val nombre: String = "",
    val archivo: String = ""
)
