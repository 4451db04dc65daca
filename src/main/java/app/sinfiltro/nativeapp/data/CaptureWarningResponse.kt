/*
 * Holds a capture-warning reply with the warning count, a blocked flag and a message.
 */
package app.sinfiltro.nativeapp.data

data class CaptureWarningResponse(val ok: Boolean = false, val advertencias: Int = 0, val bloqueado: Boolean = false, val message: String? = null)
