/*
 * One share target, identified by tipo and id, with optional error.
 */
package app.sinfiltro.nativeapp.data

data class ShareTargetResultDto(
    val tipo: String = "",
    val id: Int = 0,
    val error: String? = null,
)
