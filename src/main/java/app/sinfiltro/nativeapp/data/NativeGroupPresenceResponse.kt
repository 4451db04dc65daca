/*
 * Carries a group's presence data: member and online counts plus activities, each defaulting to
 * false, zero or empty.
 */
package app.sinfiltro.nativeapp.data

data class NativeGroupPresenceResponse(
    val ok: Boolean = false,
    val miembros: Int = 0,
    val online: Int = 0,
    val actividades: List<NativeGroupActivityItemDto> = emptyList(),
)
