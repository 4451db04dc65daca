/*
 * Holds a feed reply, where posts defaults to an empty list rather than null.
 */
package app.sinfiltro.nativeapp.data

data class FeedResponse(val ok: Boolean = false, val message: String? = null, val posts: List<PostDto> = emptyList())
