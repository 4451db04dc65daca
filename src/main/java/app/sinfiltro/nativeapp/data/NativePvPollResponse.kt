/*
 * Holds a poll reply: a success flag and a list of proposals, defaulting to false and empty.
 */
package app.sinfiltro.nativeapp.data

data class NativePvPollResponse(
    val ok: Boolean = false,
    val propuestas: List<NativePvProposalDto> = emptyList(),
)
