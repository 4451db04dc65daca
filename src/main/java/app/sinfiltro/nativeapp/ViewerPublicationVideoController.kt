/*
 * Wraps an ExoPlayer that shows one publication video in a PlayerView, optionally adding a quality
 * query parameter and request headers for HTTP sources. createView builds both the view and the
 * player and must run before the other methods, which act on the stored player and do nothing
 * after release. On a playback error the player retries once with the original URI before it
 * reports the message. Blur is applied through the TextureView found inside the inflated view.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.sinfiltro.nativeapp.data.ApiClient

class ViewerPublicationVideoController(
    private val mediaUri: Uri,
    private val quality: String = "auto",
    private val onPlaybackError: ((String) -> Unit)? = null,
) {
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var textureView: TextureView? = null
    /**
     * Only release sets this; the error listener and the public methods check it so that a
     * released player is never touched.
     */
    private var released = false
    /**
     * Holds the last setPlaybackActive value, so the error retry resumes playback only if the view
     * was active.
     */
    private var shouldAutoPlay = false
    /**
     * Limits the automatic fallback to the unmodified URI to a single attempt.
     */
    private var retriedWithoutQuality = false

    fun createView(context: Context, blurred: Boolean, backgroundColor: Int = Color.BLACK): PlayerView {
        FeedVideoAudioSettings.load(context)
        val view = LayoutInflater.from(context).inflate(R.layout.sinf_avatar_player_view, null, false) as PlayerView
        view.useController = false
        view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        view.setBackgroundColor(backgroundColor)
        view.setShutterBackgroundColor(backgroundColor)
        view.setKeepContentOnPlayerReset(true)

        // A quality is added only for non-file URIs, when quality is not auto and the URI has none
        // yet; for example quality 720 turns .../v.mp4 into .../v.mp4?quality=720, while a file
        // URI or quality auto leaves the URI unchanged.
        val hasExplicitQuality = !mediaUri.scheme.equals("file", ignoreCase = true) &&
            !quality.equals("auto", ignoreCase = true) &&
            mediaUri.getQueryParameter("quality") == null
        val qualityUri = if (hasExplicitQuality) {
            mediaUri.buildUpon()
                .appendQueryParameter("quality", quality)
                .build()
        } else {
            mediaUri
        }

        val builder = ExoPlayer.Builder(context)
        if (qualityUri.scheme.equals("http", ignoreCase = true) ||
            qualityUri.scheme.equals("https", ignoreCase = true)
        ) {
            // Cookies come from ApiClient first; if that call throws or returns blank,
            // CookieManager is asked, and an empty result leaves out the Cookie header.
            val cookieHeader = runCatching {
                ApiClient.httpCookieHeader(qualityUri.toString())
            }.getOrDefault("").ifBlank {
                runCatching { CookieManager.getInstance().getCookie(qualityUri.toString()) }.getOrNull().orEmpty()
            }
            val headers = buildMap {
                put("User-Agent", System.getProperty("http.agent") ?: "SinFiltro-Android")
                put("Accept", "*/*")
                if (cookieHeader.isNotBlank()) put("Cookie", cookieHeader)
                put("Referer", "https://video-host.example/")
            }
            // Only HTTP(S) sources get this custom factory; other schemes keep the builder's
            // default media source.
            val httpFactory = DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(20_000)
                .setReadTimeoutMs(30_000)
                .setDefaultRequestProperties(headers)
            val dataSourceFactory = DefaultDataSource.Factory(context, httpFactory)
            val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
            builder.setMediaSourceFactory(mediaSourceFactory)
        }

        player = builder.build().apply {
            addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    if (released) return

                    // Primer fallo con calidad forzada: se reintenta una vez con la URI original.
                    if (!retriedWithoutQuality && hasExplicitQuality) {
                        retriedWithoutQuality = true
                        setMediaItem(MediaItem.fromUri(mediaUri))
                        playWhenReady = shouldAutoPlay
                        prepare()
                        return
                    }

                    onPlaybackError?.invoke(error.localizedMessage ?: error.message ?: "Error de reproducción")
                }
            })
            repeatMode = Player.REPEAT_MODE_ONE
            volume = if (FeedVideoAudioSettings.muted) 0f else 1f
            videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            setMediaItem(MediaItem.fromUri(qualityUri))
            // Preparing without playing buffers the video, and setPlaybackActive starts it later.
            playWhenReady = false
            prepare()
        }

        playerView = view
        view.player = player
        view.visibility = View.VISIBLE
        view.alpha = 1f
        view.setKeepContentOnPlayerReset(true)
        // The TextureView is cached here so setBlurred can put a render effect on it.
        textureView = findTextureView(view)
        setBlurred(blurred)
        return view
    }

    fun retryPlayback() {
        if (released) return
        // Resetting the flag lets the error listener run its single fallback again after this
        // manual retry.
        retriedWithoutQuality = false
        player?.apply {
            setMediaItem(MediaItem.fromUri(mediaUri))
            playWhenReady = true
            prepare()
        }
    }

    fun setMuted(muted: Boolean) {
        player?.volume = if (muted) 0f else 1f
    }

    fun setPlaybackActive(active: Boolean) {
        if (released) return
        shouldAutoPlay = active
        player?.apply {
            volume = if (FeedVideoAudioSettings.muted) 0f else 1f
            if (active) {
                playWhenReady = true
            } else {
                playWhenReady = false
                runCatching { pause() }
            }
        }
    }

    fun setBlurred(blurred: Boolean) {
        // Uses the cached TextureView or searches the view again; RenderEffect needs API 31 or
        // later, so older versions show the video without blur.
        val fallbackTexture = textureView ?: playerView?.let { findTextureView(it) }
        textureView = fallbackTexture
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            fallbackTexture?.setRenderEffect(
                if (blurred) RenderEffect.createBlurEffect(28f, 28f, Shader.TileMode.CLAMP) else null,
            )
        }
    }

    /**
     * Depth-first search that returns the first TextureView, or null if the tree has none.
     */
    private fun findTextureView(view: View): TextureView? {
        if (view is TextureView) return view
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                val child = view.getChildAt(index)
                val found = findTextureView(child)
                if (found != null) return found
            }
        }
        return null
    }

    fun release() {
        if (released) return
        // Setting the flag first makes repeated calls and late error callbacks return early, and
        // the view is detached before the player is stopped and released.
        released = true
        runCatching { playerView?.player = null }
        playerView = null
        textureView = null
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
    }
}
