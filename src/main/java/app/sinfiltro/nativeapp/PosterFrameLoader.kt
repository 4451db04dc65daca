/*
 * Extracts one preview frame from a remote video with browser-like headers and any known cookie,
 * caching a decoded bitmap under the same key.
 */
package app.sinfiltro.nativeapp

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.LruCache
import android.webkit.CookieManager
import app.sinfiltro.nativeapp.data.ApiClient

internal fun loadPosterFrame(posterKey: String, fillZoomCrop: Boolean): Bitmap? =
    runCatching {
        MediaMetadataRetriever().run {
            try {
                val headers = mutableMapOf(
                    "User-Agent" to (System.getProperty("http.agent") ?: "SinFiltro-Android"),
                    "Referer" to "https://media-host.example/"
                )
                // Falls back to the WebView cookie store when the API client has no cookie for the URL.
                val cookie = runCatching { ApiClient.httpCookieHeader(posterKey) }.getOrDefault("")
                    .ifBlank { runCatching { CookieManager.getInstance().getCookie(posterKey).orEmpty() }.getOrDefault("") }
                // A blank result from both sources sends no Cookie header at all.
                if (cookie.isNotBlank()) headers["Cookie"] = cookie
                setDataSource(posterKey, headers)
                decodeFeedPreviewFrame(this, if (fillZoomCrop) 320 else 480)
            } finally {
                // Runs after success or failure so the retriever is always freed.
                release()
            }
        }
    }.getOrNull()?.also { ProfileVideoPosterCache.put(posterKey, it) }

/** Video posters of the profile grid already grabbed in this process, by their video URL. */
internal object ProfileVideoPosterCache {
    private val posters = LruCache<String, Bitmap>(48)

    fun get(key: String): Bitmap? = posters.get(key)

    fun put(key: String, poster: Bitmap) {
        posters.put(key, poster)
    }
}
