/*
 * Holds a profile highlight that carries both its own id and a historia_id; every field has a
 * default.
 */
package app.sinfiltro.nativeapp.data

data class ProfileHighlightDto(
    val id: Int = 0,
    val historia_id: Int = 0,
    val titulo: String = "",
    val portada: String = "",
)
