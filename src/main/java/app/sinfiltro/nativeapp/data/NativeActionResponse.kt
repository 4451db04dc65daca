/*
 * Action outcome with separate ok and success flags, a pendiente flag, and nullable eliminado,
 * error and message strings, all defaulting to false or null.
 */
package app.sinfiltro.nativeapp.data

data class NativeActionResponse(
    val ok: Boolean = false,
    val success: Boolean = false,
    val pendiente: Boolean = false,
    val eliminado: String? = null,
    val error: String? = null,
    val message: String? = null
)
