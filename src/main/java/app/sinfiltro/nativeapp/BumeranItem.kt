/*
 * Holds one feed item with its author's name, username and avatar, its media with kind and MIME
 * type, and like, comment, save and coin state.
 */
package app.sinfiltro.nativeapp

internal data class BumeranItem(
    val id: Int,
    val userId: Int,
    val name: String,
    val username: String,
    val avatar: String,
    val description: String,
    val media: String,
    val kind: String,
    val mime: String,
    val isSin: Boolean,
    val likes: Int,
    val liked: Boolean,
    val comments: Int,
    val saved: Boolean,
    val coins: Int,
    val verified: Boolean,
)
