/*
 * Callback that records a sticker as played in SharedPreferences under playedKey, then releases
 * the send-playback marker held in stickerSendPlaybackMessageId.
 */
package app.sinfiltro.nativeapp

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState

import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class NativeStickerPlayedMarker(
    private val stickerPlaybackPrefs: SharedPreferences,
    private val playedKey: String,
    private val msg: NativeMessageDto,
    private val stickerSendPlaybackMessageId: MutableIntState
) : () -> Unit {
    override fun invoke() {
        stickerPlaybackPrefs.edit().putBoolean(playedKey, true).apply()
        // The marker is cleared only while it still points at this message, so a newer sticker's
        // id stays in place.
        if (stickerSendPlaybackMessageId.intValue == msg.id) {
            stickerSendPlaybackMessageId.intValue = 0
        }
    }
}
