/*
 * Holds one story comment with its author's name, handle, photo and verified flag.
 */
package app.sinfiltro.nativeapp.data

/**
 * Every field has a default, so the class can be built with no arguments.
 */
data class NativeStoryCommentDto(
    val id: Int = 0,
    val nombre: String = "",
    val usuario: String = "",
    val comentario: String = "",
    val foto_perfil: String? = null,
    val fecha: String = "",
    val verified: Boolean = false
)
