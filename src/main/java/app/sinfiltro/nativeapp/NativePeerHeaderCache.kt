/*
 * Holds a peer's header details, defaulting to no avatar, unverified, zero members and an empty
 * description. nativePeerHeaders keeps the last ones loaded per conversation for this process, so
 * a conversation opened again shows its header before the server answers.
 */
package app.sinfiltro.nativeapp

internal data class NativePeerHeaderCache(
    val name: String,
    val avatar: String? = null,
    val verified: Boolean = false,
    val members: Int = 0,
    val description: String = ""
)

internal val nativePeerHeaders = HashMap<String, NativePeerHeaderCache>()
