/*
 * Grabs a bitmap near the start of a story video, or null if anything fails.
 */
package app.sinfiltro.nativeapp

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

private suspend fun loadStoryVideoFrame(videoUrl: String): Bitmap? =
    runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoUrl, emptyMap())
            retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } finally {
            // The retriever is released even when decoding throws, so its native resources are
            // always freed.
            retriever.release()
        }
    }.getOrNull()
