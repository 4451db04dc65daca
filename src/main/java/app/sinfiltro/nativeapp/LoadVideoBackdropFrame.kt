/*
 * Decodes a preview bitmap for a feed video backdrop. It requests the stream with a user agent, a
 * fixed referer and any stored cookie, and any error yields null.
 */
package app.sinfiltro.nativeapp

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

import app.sinfiltro.nativeapp.data.ApiClient

internal suspend fun loadVideoBackdropFrame(uri: Uri): Bitmap? =
    runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            val url = uri.toString()
            val headers = buildMap {
                // Uses a fixed agent string when the system property is unset.
                put("User-Agent", System.getProperty("http.agent") ?: "SinFiltro-Android")
                put("Referer", "https://app-host.example/")
                // A failing cookie lookup just leaves the header out
                runCatching { ApiClient.httpCookieHeader(url) }
                    .getOrDefault("")
                    .takeIf { it.isNotBlank() }
                    ?.let { put("Cookie", it) }
            }
            retriever.setDataSource(url, headers)
            retriever.decodeNativeFeedPreviewFrame(640)
        } finally {
            // Runs in finally, so a failed decode still frees the retriever.
            retriever.release()
        }
    }.getOrNull()
