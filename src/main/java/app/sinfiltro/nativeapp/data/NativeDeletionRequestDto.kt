/*
 * Plain data record whose ids default to 0 and estado to pendiente when absent.
 */
package app.sinfiltro.nativeapp.data

data class NativeDeletionRequestDto(
    val id: Int = 0,
    val solicitud_id: Int = 0,
    val mensaje_id: Int = 0,
    val solicitante_id: Int = 0,
    val receptor_id: Int = 0,
    val estado: String = "pendiente",
    val fecha_solicitud: String = ""
)
