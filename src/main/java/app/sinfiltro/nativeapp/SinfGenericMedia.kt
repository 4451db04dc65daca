/*
 * The shared media widget for server media in avatars, covers, stories and comments. A .sin path
 * is decrypted through SinfNativeDecoder (per mode, with the shared decode coordinator and the
 * on-device caches); any other path is fetched with the authenticated image loader. Photos are
 * drawn as bitmaps; videos play muted and looping through AvatarSinfVideoController, or show their
 * first frame when showControls is false. While loading, or when the media can't be had, the box
 * stays empty so the caller's background shows. SinfNativeMedia and SinfNativeImage are the same
 * widget under the names other screens call.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.drawable.toBitmap
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.SinFiltroOrigin
import coil.request.ImageRequest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * What the widget shows: a still picture, or a video to play.
 */
private class SinfShownMedia(val still: Bitmap? = null, val video: Uri? = null)

/**
 * maximized crops the media to fill the box; otherwise it fits inside it. showControls lets a
 * video play; false shows its first frame, as thumbnails do.
 */
@Composable
internal fun SinfGenericMedia(
    url: String,
    mode: String,
    modifier: Modifier,
    showControls: Boolean,
    maximized: Boolean = false,
    contentDescription: String? = null,
) {
    val context = LocalContext.current
    val media by produceState<SinfShownMedia?>(null, url, mode, showControls) {
        value = runCatching { loadSinfShownMedia(context, url, mode, showControls) }.getOrNull()
    }
    val scale = if (maximized) ContentScale.Crop else ContentScale.Fit
    Box(modifier, contentAlignment = Alignment.Center) {
        val shown = media ?: return@Box
        val still = shown.still
        val video = shown.video
        if (still != null) {
            Image(still.asImageBitmap(), contentDescription, Modifier.fillMaxSize(), contentScale = scale)
        } else if (video != null) {
            val controller = remember(video) { AvatarSinfVideoController(context, video) }
            DisposableEffect(controller) { AvatarSinfVideoDisposable(controller) }
            AndroidView(
                factory = { viewContext -> controller.createView(viewContext, maximized) },
                modifier = Modifier
                    .fillMaxSize()
                    .semantics { contentDescription?.let { this.contentDescription = it } },
            )
        }
    }
}

@Composable
internal fun SinfNativeMedia(
    url: String,
    mode: String,
    modifier: Modifier,
    showControls: Boolean,
    maximized: Boolean = false,
) = SinfGenericMedia(url, mode, modifier, showControls, maximized)

/**
 * Group avatars and covers: always a still picture, cropped or fitted as contentScale says.
 */
@Composable
internal fun SinfNativeImage(
    url: String,
    contentDescription: String?,
    modifier: Modifier,
    contentScale: ContentScale,
) = SinfGenericMedia(url, "avatar_grupo", modifier, false, contentScale == ContentScale.Crop, contentDescription)

/**
 * Runs off the main thread. Any failure (no session, a refused or broken file) throws, and the
 * widget then stays empty.
 */
private suspend fun loadSinfShownMedia(
    context: Context,
    url: String,
    mode: String,
    showControls: Boolean,
): SinfShownMedia = withContext(Dispatchers.IO) {
    val path = url.substringBefore('?').substringBefore('#').lowercase(Locale.ROOT)
    if (path.endsWith(".sin")) {
        val decoded = decodeSinfFileInBackground(context, url, mode, 0, 0)
        if (decoded.type != "VIDEO") {
            return@withContext SinfShownMedia(still = decodeMediaBitmap(decoded, mode.equals("avatar", true), mode))
        }
        val file = Uri.fromFile(decoded.file)
        return@withContext if (showControls) SinfShownMedia(video = file) else SinfShownMedia(still = videoFrame(decoded.file.absolutePath))
    }
    val remote = SinFiltroOrigin.resolve(absoluteUrl(url) ?: error("Ruta multimedia vacía."))
    if (Regex("\\.(mp4|webm|mov|m4v|3gp)$").containsMatchIn(path)) {
        return@withContext if (showControls) SinfShownMedia(video = Uri.parse(remote)) else SinfShownMedia(still = videoFrame(remote))
    }
    val result = AuthenticatedImages.get(context).execute(
        ImageRequest.Builder(context).data(remote).allowHardware(false).build(),
    )
    SinfShownMedia(still = result.drawable?.toBitmap() ?: error("La imagen no se pudo cargar."))
}

/**
 * A server URL is read with the session cookie; a local file is read as it is.
 */
private fun videoFrame(source: String): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        if (source.startsWith("http", true)) {
            retriever.setDataSource(source, mapOf("Cookie" to ApiClient.httpCookieHeader(source)))
        } else {
            retriever.setDataSource(source)
        }
        decodeFeedPreviewFrame(retriever, 640)
    } finally {
        retriever.release()
    }
}
