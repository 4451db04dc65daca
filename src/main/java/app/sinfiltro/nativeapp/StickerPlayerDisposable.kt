/*
 * Stops and then releases a sticker ExoPlayer when its effect is disposed. Each call is guarded
 * separately, so a failing stop still lets release run.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

internal class StickerPlayerDisposable(
    private val disposableEffectScope: DisposableEffectScope,
    private val stickerPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose(): Unit = with(disposableEffectScope) {
        runCatching { stickerPlayer.stop() }
        runCatching { stickerPlayer.release() }
    }
}
