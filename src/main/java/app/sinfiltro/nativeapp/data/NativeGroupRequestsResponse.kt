/*
 * Lists a group's pending requests with their count; ok defaults to false, so an absent flag reads
 * as failure.
 */
package app.sinfiltro.nativeapp.data

data class NativeGroupRequestsResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val group_id: Int = 0,
    val pending_count: Int = 0,
    val requests: List<NativeGroupRequestItemDto> = emptyList(),
)
