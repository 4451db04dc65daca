/*
 * Points at one media file by path, with group and message ids defaulting to zero and flags for
 * video and view-once.
 */
package app.sinfiltro.nativeapp

data class NativePhotoTarget(
    val path: String,
    val groupId: Int = 0,
    val messageId: Int = 0,
    val isVideo: Boolean = false,
    val isViewOnce: Boolean = false
)
