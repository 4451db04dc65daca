/*
 * Holds a guino action reply; usuario_id defaults to zero and message to null.
 */
package app.sinfiltro.nativeapp.data

data class GuinoActionResponse(val ok: Boolean = false, val message: String? = null, val usuario_id: Int = 0)
