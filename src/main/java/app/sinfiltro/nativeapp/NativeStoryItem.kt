/*
 * An immutable value for one story entry; the trailing fields have defaults, so callers may omit
 * them.
 */
package app.sinfiltro.nativeapp

data class NativeStoryItem(
    val id: Int,
    val ownerId: Int,
    val url: String,
    val video: Boolean,
    val title: String,
    val liked: Boolean,
    val likes: Int,
    val groupStory: Boolean = false,
    val authorName: String = "", val authorAvatar: String = "",
    val publishedAt: String = "", val canDelete: Boolean = false,
)
