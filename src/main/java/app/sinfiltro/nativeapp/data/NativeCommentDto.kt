/*
 * Holds one comment; only the profile photo may be null, everything else defaults.
 */
package app.sinfiltro.nativeapp.data

data class NativeCommentDto(
    val id: Int = 0,
    val nombre: String = "",
    val usuario: String = "",
    val comentario: String = "",
    val fecha: String = "",
    val foto_perfil: String? = null,
    val verified: Boolean = false
)
