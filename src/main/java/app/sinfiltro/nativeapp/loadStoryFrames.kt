/*
 * Reads a video's duration and samples preview frames from it with MediaMetadataRetriever,
 * returning both as a pair; any failure yields zero and an empty list.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

internal fun loadStoryFrames(storyContext: Context, mediaUri: Uri): Pair<Long, List<Bitmap>> {
    return runCatching {
        val retriever = MediaMetadataRetriever()
        // Released on every path, also when the source can't be opened or read.
        try {
            retriever.setDataSource(storyContext, mediaUri)
            val duration = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION,
            )?.toLongOrNull() ?: 0L
            val frames = if (duration > 0L) {
                // Ten evenly spaced frames from start to end; frames that fail are skipped
                (0..9).mapNotNull { index ->
                    runCatching {
                        // Index 0 maps to 0 ms and index 9 to the full duration; a 4500 ms clip
                        // gives steps of 500 ms, turned into microseconds on the next line.
                        val timeMs = (index * duration) / 9L
                        retriever.getFrameAtTime(timeMs * 1_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    }.getOrNull()
                }
            } else {
                emptyList()
            }
            duration to frames
        } finally {
            retriever.release()
        }
    }.getOrDefault(0L to emptyList())
}
