/*
 * Wraps a pin lookup result: an ok flag, optional error text and optional pin.
 */
package app.sinfiltro.nativeapp.data

data class NativePinnedResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val pin: NativePinnedDto? = null
)
