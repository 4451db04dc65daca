/*
 * Describes one profile story, defaulting every field to zero or empty text.
 */
package app.sinfiltro.nativeapp.data

data class ProfileStoryDto(
    val id: Int = 0,
    val archivo: String = "",
    val tipo: String = "",
    val titulo: String = "",
    val fecha_publicacion: String = "",
)
