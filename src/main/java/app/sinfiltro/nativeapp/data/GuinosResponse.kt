/*
 * Wraps a list of GuinoDto with an ok flag and optional message; the list defaults to empty.
 */
package app.sinfiltro.nativeapp.data

data class GuinosResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val guinos: List<GuinoDto> = emptyList()
)
