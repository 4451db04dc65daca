/*
 * Builds one looping ExoPlayer and its PlayerView for a single feed video, and starts playback
 * only when the host marks the video active. createView has to run first. It chooses the playback
 * URI, sets up HTTP headers and stores the player, the view and the TextureView in fields that
 * every other method reads. setPlaybackActive goes through FeedVideoPlaybackCoordinator, so
 * activating this controller pauses whichever one was active before, and it prepares the player on
 * its first activation. release is one-way: afterwards setPlaybackActive returns early and all the
 * fields are null.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.graphics.Color as AndroidColor
import android.graphics.RenderEffect
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.sinfiltro.nativeapp.data.ApiClient

class FeedPublicationVideoController(
    private val mediaUri: Uri,
    private val quality: String = "auto",
    private val onPlaybackError: ((String) -> Unit)? = null
) {
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var textureView: TextureView? = null
    /**
     * Becomes true on the first activation so that prepare() runs at most once; nothing sets it
     * back to false.
     */
    private var prepared = false
    private var released = false

    @OptIn(UnstableApi::class)
    fun createView(
        context: Context,
        blurred: Boolean,
        backgroundColor: Int = AndroidColor.BLACK
    ): PlayerView {
        // Reads the saved mute flag once per process, so that setPlaybackActive later applies the
        // stored value rather than the default.
        FeedVideoAudioSettings.load(context)
        val view = LayoutInflater.from(context)
            .inflate(R.layout.sinf_avatar_player_view, null, false) as PlayerView
        view.useController = false
        view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        view.setBackgroundColor(backgroundColor)
        view.setShutterBackgroundColor(backgroundColor)
        // Leaves the last frame on screen when the player is reset, instead of showing the shutter
        // colour.
        view.setKeepContentOnPlayerReset(true)

        val playbackUri = if (mediaUri.scheme.equals("file", ignoreCase = true) ||
            quality.equals("auto", ignoreCase = true)
        ) {
            mediaUri
        } else {
            mediaUri.buildUpon().appendQueryParameter("quality", quality).build()
        }

        val builder = ExoPlayer.Builder(context)
        // Only http and https URIs get the custom data source; every other scheme keeps the
        // builder's default media source factory.
        if (playbackUri.scheme.equals("http", ignoreCase = true) ||
            playbackUri.scheme.equals("https", ignoreCase = true)
        ) {
            // Tries ApiClient first and falls back to the WebView CookieManager when that throws
            // or returns blank. Any failure ends up as an empty string, and then no Cookie header
            // is sent.
            val cookie = runCatching { ApiClient.httpCookieHeader(playbackUri.toString()) }
                .getOrDefault("")
                .ifBlank {
                    runCatching { CookieManager.getInstance().getCookie(playbackUri.toString()).orEmpty() }
                        .getOrDefault("")
                }
            val headers = mutableMapOf<String, String>()
            headers["User-Agent"] = System.getProperty("http.agent") ?: "SinFiltro-Android"
            headers["Accept"] = "*/*"
            if (cookie.isNotBlank()) headers["Cookie"] = cookie
            headers["Referer"] = "https://videofeed.example/"

            // Follows redirects that switch between http and https, and allows 20 s to connect and
            // 30 s per read.
            val httpFactory = DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(20_000)
                .setReadTimeoutMs(30_000)
                .setDefaultRequestProperties(headers)
            // DefaultDataSource sends http(s) requests through httpFactory, so the headers above
            // travel with every request.
            builder.setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpFactory)))
        }

        val exoPlayer = builder.build().also { instance ->
            instance.addListener(object : Player.Listener {
                // Falls back to a fixed Spanish message when the exception carries none.
                override fun onPlayerError(error: PlaybackException) { onPlaybackError?.invoke(error.message ?: "Error de reproducción") }
            })
            // The 1f volume is temporary, because setPlaybackActive overwrites it from the saved
            // mute setting.
            instance.repeatMode = Player.REPEAT_MODE_ALL
            instance.volume = 1f
            instance.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            instance.setMediaItem(MediaItem.fromUri(playbackUri))
            // Nothing is prepared or buffered here; loading starts only with
            // setPlaybackActive(true).
            instance.playWhenReady = false
        }

        player = exoPlayer
        playerView = view

        view.player = exoPlayer
        view.visibility = View.VISIBLE
        view.alpha = 1f
        view.setKeepContentOnPlayerReset(true)
        // Cached for setBlurred. It stays null when the layout renders through something other
        // than a TextureView, and then blur does nothing.
        textureView = findTextureView(view)
        setBlurred(blurred)
        return view
    }

    fun setMuted(muted: Boolean) {
        // Changes only this player. The saved setting is untouched, and the next setPlaybackActive
        // call restores the volume from FeedVideoAudioSettings.
        player?.volume = if (muted) 0f else 1f
    }

    fun setPlaybackActive(active: Boolean) {
        if (released) return
        if (active) {
            // The coordinator pauses the previously active controller before recording this one.
            FeedVideoPlaybackCoordinator.activate(this)
        } else {
            FeedVideoPlaybackCoordinator.deactivate(this)
        }
        player?.apply {
            volume = if (FeedVideoAudioSettings.muted) 0f else 1f
            if (active) {
                if (!prepared) {
                    prepared = true
                    prepare()
                }
                playWhenReady = true
            } else {
                playWhenReady = false
                // Wrapped so that a failing pause cannot throw out of the deactivation path.
                runCatching { pause() }
            }
        }
    }

    /**
     * Called by the coordinator on the outgoing controller. It does not deregister itself, because
     * the coordinator replaces its reference right after this call.
     */
    fun pauseFromCoordinator() {
        player?.apply {
            playWhenReady = false
            runCatching { pause() }
        }
    }

    fun setBlurred(blurred: Boolean) {
        // Searches the view again when no TextureView is cached, and caches the result.
        val target = textureView
            ?: playerView?.let { findTextureView(it) }.also { textureView = it }
        // RenderEffect exists only on Android 12 and later; on older versions the blurred flag has
        // no visible effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            target?.setRenderEffect(
                if (blurred) RenderEffect.createBlurEffect(28f, 28f, Shader.TileMode.CLAMP) else null
            )
        }
    }

    /**
     * Depth-first search that returns the first TextureView it finds, or null when there is none.
     */
    private fun findTextureView(view: View): TextureView? {
        if (view is TextureView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = findTextureView(view.getChildAt(i))
                if (child != null) return child
            }
        }
        return null
    }

    /**
     * Calling it again does nothing. It deregisters first so the coordinator never pauses a
     * released player, and it detaches the view before stop and release. Each step is wrapped so
     * that one failure does not skip the ones after it.
     */
    fun release() {
        if (released) return
        released = true
        FeedVideoPlaybackCoordinator.deactivate(this)
        runCatching { playerView?.player = null }
        playerView = null
        textureView = null
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
    }
}
