/*
 * Plays an avatar or story video inside SinfGenericMedia: one muted, looping ExoPlayer for a
 * decoded SINF file or a server URL, shown in a PlayerView inflated from sinf_avatar_player_view.
 * Server URLs go to the configured origin with the session cookie. AvatarSinfVideoDisposable
 * calls release when the media leaves the screen.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.sinfiltro.nativeapp.data.ApiClient

internal class AvatarSinfVideoController(context: Context, uri: Uri) {
    private val player: ExoPlayer = ExoPlayer.Builder(context)
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(
                DefaultDataSource.Factory(
                    context,
                    DefaultHttpDataSource.Factory().setDefaultRequestProperties(
                        mapOf("Cookie" to ApiClient.httpCookieHeader(uri.toString())).filterValues { it.isNotBlank() },
                    ),
                ),
            ),
        )
        .build()
        .apply {
            // Avatars loop silently, like an animated picture.
            repeatMode = Player.REPEAT_MODE_ALL
            volume = 0f
            setMediaItem(MediaItem.fromUri(uri))
            prepare()
            playWhenReady = true
        }

    /**
     * crop fills the view and cuts the overflow; otherwise the whole frame fits inside it.
     */
    fun createView(context: Context, crop: Boolean): PlayerView =
        (LayoutInflater.from(context).inflate(R.layout.sinf_avatar_player_view, null, false) as PlayerView).apply {
            useController = false
            resizeMode = if (crop) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
            player = this@AvatarSinfVideoController.player
        }

    fun release() {
        player.release()
    }
}
