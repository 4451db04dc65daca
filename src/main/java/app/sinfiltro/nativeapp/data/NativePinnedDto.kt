/*
 * Describes a pinned message: its id, summary, type, optional file and sender id.
 */
package app.sinfiltro.nativeapp.data

data class NativePinnedDto(
    val mensaje_id: Int = 0,
    val resumen: String = "",
    val tipo: String = "",
    val archivo: String? = null,
    val emisor_id: Int = 0
)
