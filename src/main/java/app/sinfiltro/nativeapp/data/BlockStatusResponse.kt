/*
 * Holds a block-status reply whose fields cover several alternative names for the same data.
 */
package app.sinfiltro.nativeapp.data

/**
 * The three block fields are typed Any?, so callers must check their runtime type before using
 * them.
 */
data class BlockStatusResponse(
    val ok: Boolean = false,
    val success: Boolean = false,
    val bloqueado_por_mi: Any? = null,
    val bloqueado: Any? = null,
    val estado_bloqueo: Any? = null,
    val csrf_token: String? = null,
    val token: String? = null,
    val csrf: String? = null,
    val csrfToken: String? = null,
    val error: String? = null
)
