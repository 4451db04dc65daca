/*
 * Transfer reply: ok flag, optional error, and the new balance and message coin total, both zero
 * by default.
 */
package app.sinfiltro.nativeapp.data

data class NativeSinReactionTransferResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val nuevo_saldo: Int = 0,
    val total_monedas_mensaje: Int = 0,
)
