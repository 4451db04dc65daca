/*
 * Describes one group member, with an optional profile photo URL.
 */
package app.sinfiltro.nativeapp.data

data class NativeGroupMemberDto(
    val id: Int = 0,
    val nombre: String = "",
    val usuario: String = "",
    val foto_perfil: String? = null,
    val verified: Boolean = false
)
