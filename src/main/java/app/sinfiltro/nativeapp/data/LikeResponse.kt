/*
 * Reports a like outcome, whether liked and the like count, alongside an ok flag and optional
 * message.
 */
package app.sinfiltro.nativeapp.data

data class LikeResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val liked: Boolean = false,
    val likes: Int = 0
)
