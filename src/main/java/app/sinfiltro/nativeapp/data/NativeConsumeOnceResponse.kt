/*
 * Response holder whose defaults make missing fields false, null or empty.
 */
package app.sinfiltro.nativeapp.data

data class NativeConsumeOnceResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val tipo: String = "",
    val mensaje: String = "",
    val archivo: String? = null
)
