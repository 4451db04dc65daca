/*
 * Wraps a member-list reply, with members defaulting to an empty list.
 */
package app.sinfiltro.nativeapp.data

data class NativeGroupMembersResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val members_supported: Boolean = false,
    val members: List<NativeGroupMemberDto> = emptyList()
)
