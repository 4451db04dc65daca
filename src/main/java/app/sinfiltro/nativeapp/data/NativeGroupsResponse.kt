/*
 * Group list reply; an absent list defaults to empty rather than null.
 */
package app.sinfiltro.nativeapp.data

data class NativeGroupsResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val groups: List<NativeGroupItemDto> = emptyList(),
)
