/*
 * Carries one proposal's id, sender id, sender name and message; every field has a default.
 */
package app.sinfiltro.nativeapp.data

data class NativePvProposalDto(
    val id: Int = 0,
    val emisor_id: Int = 0,
    val emisor_nombre: String = "",
    val mensaje: String = "",
)
