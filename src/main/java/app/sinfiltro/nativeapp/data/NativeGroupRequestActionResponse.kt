/*
 * Reply to acting on a group request, with an accepted count and the remaining pending count; ok
 * defaults to false.
 */
package app.sinfiltro.nativeapp.data

data class NativeGroupRequestActionResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val status: String = "",
    val accepted: Int = 0,
    val pending_count: Int = 0,
)
