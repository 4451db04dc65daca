/*
 * The VIP crown on an avatar. NativeVipAvatar draws its content and, when the user is in the VIP
 * list that NativeVipStatus loaded, a gold ring and a crown at the top-right corner.
 * NativeVipAvatarBadge is the avatar of a message's author: their photo, or their initial on a
 * circle of the author's colour.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.NativeMessageDto

private val NativeVipGold = Color(0xFFFFC107)

@Composable
internal fun NativeVipAvatar(
    userId: Int,
    modifier: Modifier,
    darkMode: Boolean,
    content: @Composable () -> Unit,
) {
    val vip = userId > 0 && userId in NativeVipStatus.vipIds.value
    Box(modifier) {
        Box(Modifier.fillMaxSize().then(if (vip) Modifier.border(2.dp, NativeVipGold, CircleShape) else Modifier)) { content() }
        if (vip) Icon(
            Icons.Filled.WorkspacePremium, "VIP", tint = NativeVipGold,
            modifier = Modifier.align(Alignment.TopEnd).offset(4.dp, (-4).dp).size(16.dp)
                .background(if (darkMode) Ink else Color.White, CircleShape)
        )
    }
}

@Composable
internal fun NativeVipAvatarBadge(darkMode: Boolean, msg: NativeMessageDto, authorColor: Long) {
    val photo = msg.foto_perfil
    if (!photo.isNullOrBlank()) {
        SinfNativeMedia(photo, "avatar", Modifier.fillMaxSize().clip(CircleShape), true, true)
    } else {
        Box(Modifier.fillMaxSize().clip(CircleShape).background(Color(authorColor)), contentAlignment = Alignment.Center) {
            Text(
                cleanNativeDisplayName(msg.nombre).take(1).uppercase(),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold
            )
        }
    }
}
