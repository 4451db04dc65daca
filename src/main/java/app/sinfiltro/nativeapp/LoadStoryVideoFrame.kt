/*
 * Grabs a bitmap near the start of a story video, or null if anything fails. The request carries
 * the session cookie, so protected stories load too.
 */
package app.sinfiltro.nativeapp

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.SinFiltroOrigin

internal suspend fun loadStoryVideoFrame(videoUrl: String): Bitmap? =
    runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(SinFiltroOrigin.resolve(videoUrl), mapOf("Cookie" to ApiClient.httpCookieHeader(videoUrl)))
            retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } finally {
            // The retriever is released even when decoding throws, so its native resources are
            // always freed.
            retriever.release()
        }
    }.getOrNull()
