/*
 * Holds a chat video's aspect ratio, optional poster image and duration text.
 */
package app.sinfiltro.nativeapp

import android.graphics.Bitmap

private data class ChatVideoMetadata(
    val aspectRatio: Float = 16f / 9f,
    val poster: Bitmap? = null,
    val durationText: String = ""
)
