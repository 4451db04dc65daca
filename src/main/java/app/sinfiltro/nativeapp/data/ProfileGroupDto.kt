/*
 * Holds a profile group; privado defaults to false and the other fields to empty or zero.
 */
package app.sinfiltro.nativeapp.data

data class ProfileGroupDto(
    val grupo_id: Int = 0,
    val nombre: String = "",
    val descripcion: String = "",
    val foto: String = "",
    val privado: Boolean = false,
)
