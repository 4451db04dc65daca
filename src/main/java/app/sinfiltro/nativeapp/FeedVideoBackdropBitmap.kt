/*
 * Grabs a preview frame with bound 640 from a video file. The retriever is always released, and
 * any failure yields null.
 */
package app.sinfiltro.nativeapp

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

import java.io.File

internal fun feedVideoBackdropBitmap(file: File): Bitmap? = runCatching {
    MediaMetadataRetriever().run {
        try {
            setDataSource(file.absolutePath)
            decodeFeedPreviewFrame(this, 640)
        } finally {
            release()
        }
    }
}.getOrNull()
