/*
 * Holds a plain reply that carries a success flag and an optional message.
 */
package app.sinfiltro.nativeapp.data

data class ApiMessage(val ok: Boolean = false, val message: String? = null)
