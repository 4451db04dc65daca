/*
 * One forward target: a user or a group, told apart by tipo.
 */
package app.sinfiltro.nativeapp.data

data class ShareRecipientDto(
    val id: Int = 0,
    val nombre: String = "",
    val usuario: String = "",
    val foto_perfil: String? = null,
    val tipo: String = "",
)
