/*
 * Holds a reaction-info reply: the caller's balance, the message's coin total and the author's
 * profile, each defaulted when absent.
 */
package app.sinfiltro.nativeapp.data

/**
 * es_propio is typed Any?, so readers must check its runtime type before using it as a flag.
 */
data class NativeSinReactionInfoResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val saldo_usuario: Int = 0,
    val total_monedas: Int = 0,
    val autor_nombre: String = "",
    val autor_usuario: String = "",
    val autor_foto: String? = null,
    val es_propio: Any? = null,
)
