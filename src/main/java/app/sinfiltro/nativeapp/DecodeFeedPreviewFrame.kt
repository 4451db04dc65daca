/*
 * Grabs the preview frame of a video for posters and blurred backdrops: the sync frame at the
 * start of the clip, scaled down so its longer side is at most maxDim. The caller sets the
 * retriever's source (a decoded file, or a URL with the session cookie) and releases it.
 */
package app.sinfiltro.nativeapp

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import kotlin.math.roundToInt

/**
 * Null when the source has no frame. A 1920x1080 frame with maxDim 640 comes back as 640x360; a
 * frame already within maxDim comes back as it is.
 */
internal fun decodeFeedPreviewFrame(retriever: MediaMetadataRetriever, maxDim: Int): Bitmap? {
    val frame = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
    val largest = maxOf(frame.width, frame.height)
    if (largest <= maxDim) return frame
    val scale = maxDim.toFloat() / largest
    return Bitmap.createScaledBitmap(
        frame,
        (frame.width * scale).roundToInt().coerceAtLeast(1),
        (frame.height * scale).roundToInt().coerceAtLeast(1),
        true,
    )
}

internal fun MediaMetadataRetriever.decodeNativeFeedPreviewFrame(maxDim: Int): Bitmap? =
    decodeFeedPreviewFrame(this, maxDim)
