/*
 * Holds one titled profile block; the defaults allow building it with no arguments.
 */
package app.sinfiltro.nativeapp.data

data class ProfileBlockDto(
    val id: Int = 0,
    val titulo: String = "",
    val contenido: String = "",
)
