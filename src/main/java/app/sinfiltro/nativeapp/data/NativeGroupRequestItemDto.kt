/*
 * One pending group request; every field has a default, and only foto_perfil may be null.
 */
package app.sinfiltro.nativeapp.data

data class NativeGroupRequestItemDto(
    val id: Int = 0,
    val usuario_id: Int = 0,
    val fecha: String = "",
    val nombre: String = "",
    val usuario: String = "",
    val foto_perfil: String? = null,
)
