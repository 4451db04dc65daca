/*
 * Pairs a list of saved messages with an ok flag and optional error.
 */
package app.sinfiltro.nativeapp.data

data class NativeSavedMessagesResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val mensajes: List<NativeSavedMessageDto> = emptyList()
)
