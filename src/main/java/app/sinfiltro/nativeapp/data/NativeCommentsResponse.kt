/*
 * Carries two comment lists, a total, optional error text and ok flag.
 */
package app.sinfiltro.nativeapp.data

data class NativeCommentsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val comentarios: List<NativeCommentDto> = emptyList(),
    val items: List<NativeCommentDto> = emptyList(),
    val total: Int = 0
)
