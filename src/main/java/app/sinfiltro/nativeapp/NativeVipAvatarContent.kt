/*
 * Wraps one message's avatar as a reusable composable lambda: invoking it draws NativeVipAvatar
 * filling its parent, with NativeVipAvatarBadge as its trailing content.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class NativeVipAvatarContent(
    private val isGroup: Boolean,
    private val msg: NativeMessageDto,
    private val darkMode: Boolean,
    private val authorColor: Long
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        NativeVipAvatar(
            userId = if (isGroup) msg.usuario_id else msg.emisor_id,
            modifier = Modifier.fillMaxSize(),
            darkMode = darkMode
        ) {
            NativeVipAvatarBadge(
                darkMode,
                msg,
                authorColor
            )
        }
    }
}
