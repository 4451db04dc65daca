/*
 * Draws a circular avatar. When no avatar value is set, it shows a placeholder icon on a circle
 * tinted for the theme; otherwise the avatar media fills the circle. Every box fills its parent,
 * so the caller decides the avatar's size.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.CircleShape

@Composable
internal fun AvatarContent(
    darkMode: Boolean,
    peerAvatar: MutableState<String?>,
    isGroup: Boolean,
    fg: Color
) {
    Box(modifier = Modifier.fillMaxSize().clip(CircleShape), contentAlignment = Alignment.TopStart) {
        // A null, empty or whitespace-only value takes this placeholder branch, so the else branch
        // only sees a non-blank value.
        if (peerAvatar.value.isNullOrBlank()) {
            Box(
                modifier = Modifier.fillMaxSize().clip(CircleShape).background(Color(if (darkMode) 0xFF2C2C2C else 0xFFDEDEDE)),
                contentAlignment = Alignment.Center
            ) {
                // Group conversations get the group icon and others a person outline, drawn at a
                // fixed 19 dp whatever the avatar's size.
                Icon(if (isGroup) Icons.Filled.Groups else Icons.Filled.PersonOutline, null, modifier = Modifier.size(19.dp), tint = fg)
            }
        } else {
            SinfNativeMedia(peerAvatar.value!!, "avatar", Modifier.fillMaxSize().clip(CircleShape), true, true)
        }
    }
}
