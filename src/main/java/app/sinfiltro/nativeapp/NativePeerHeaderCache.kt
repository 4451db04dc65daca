/*
 * Holds a peer's header details, defaulting to no avatar, unverified, zero members and an empty
 * description.
 */
package app.sinfiltro.nativeapp

private data class NativePeerHeaderCache(
    val name: String,
    val avatar: String? = null,
    val verified: Boolean = false,
    val members: Int = 0,
    val description: String = ""
)
