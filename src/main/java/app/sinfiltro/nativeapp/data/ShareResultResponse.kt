/*
 * Holds a share operation's outcome, with per-target entries split into successes and errors.
 */
package app.sinfiltro.nativeapp.data

data class ShareResultResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val enviados: Int = 0,
    val fallidos: Int = 0,
    val resultados: List<ShareTargetResultDto> = emptyList(),
    val errores: List<ShareTargetResultDto> = emptyList(),
)
