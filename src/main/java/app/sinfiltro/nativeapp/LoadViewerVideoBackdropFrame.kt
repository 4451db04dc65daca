/*
 * Grabs a backdrop bitmap for the video viewer, requesting the stream with the same user agent,
 * referer and cookie headers as the feed loader. Any failure yields null.
 */
package app.sinfiltro.nativeapp

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

import app.sinfiltro.nativeapp.data.ApiClient

internal suspend fun loadViewerVideoBackdropFrame(uri: Uri): Bitmap? =
    runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            val url = uri.toString()
            val headers = buildMap {
                put("User-Agent", System.getProperty("http.agent") ?: "SinFiltro-Android")
                put("Referer", "https://app-host.example/")
                // A failing cookie lookup just leaves the header out
                runCatching { ApiClient.httpCookieHeader(url) }
                    .getOrDefault("")
                    .takeIf { it.isNotBlank() }
                    ?.let { put("Cookie", it) }
            }
            retriever.setDataSource(url, headers)
            // Unlike the feed loader, this takes the sync frame nearest time zero directly instead
            // of using the preview decoder.
            retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } finally {
            // Always released, even when setup or decoding throws.
            retriever.release()
        }
    }.getOrNull()
