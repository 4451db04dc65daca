/*
 * A group story record that converts into the NativeStoryItem shape used by the story viewer.
 */
package app.sinfiltro.nativeapp

internal data class GroupStoryRow(
    val id: Int,
    val ownerId: Int,
    val url: String,
    val type: String,
    val title: String,
    val author: String,
    val avatar: String,
    val date: String,
    val canDelete: Boolean
) {
    fun asViewerItem(): NativeStoryItem {
        // Treated as a video when type is "video" or "sin" in any case, or when the URL path, with
        // query and fragment removed, has a video extension. For example, "a/b.MP4?t=1#x" is
        // trimmed to "a/b.MP4", which counts as video.
        val isVideo = type.equals("video", true) ||
            type.equals("sin", true) ||
            url.substringBefore('?').substringBefore('#').let { clean ->
                clean.endsWith(".mp4", true) || clean.endsWith(".webm", true) ||
                    clean.endsWith(".mov", true) || clean.endsWith(".m4v", true)
            }
        // The title, author and date fill the story's own fields; a group story starts unliked.
        return NativeStoryItem(
            id = id,
            ownerId = ownerId,
            url = url,
            video = isVideo,
            title = title,
            liked = false,
            likes = 0,
            groupStory = true,
            authorName = author,
            authorAvatar = avatar,
            publishedAt = date,
            canDelete = canDelete
        )
    }
}
