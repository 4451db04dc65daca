/*
 * Holds a follow reply with the new following state, the follower total and a message.
 */
package app.sinfiltro.nativeapp.data

data class FollowResponse(val ok: Boolean = false, val siguiendo: Boolean = false, val total_seguidores: Int = 0, val mensaje: String? = null)
