/*
 * Holds a pending mode proposal, its mode string and which side made it.
 */
package app.sinfiltro.nativeapp.data

data class NativeModeProposalDto(
    val pendiente: Boolean = false,
    val modo: String = "",
    val propuesta_por_mi: Boolean = false,
    val propuesta_por_otro: Boolean = false
)
