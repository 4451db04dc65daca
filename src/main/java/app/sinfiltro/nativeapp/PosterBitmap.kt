/*
 * Extracts a poster frame with bound 320 from a video file, releasing the retriever in finally and
 * returning null on any failure.
 */
package app.sinfiltro.nativeapp

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

import java.io.File

internal fun posterBitmap(file: File): Bitmap? = runCatching {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(file.absolutePath)
        decodeFeedPreviewFrame(retriever, 320)
    } finally {
        retriever.release()
    }
}.getOrNull()
