/*
 * Draws the heart icon for a post at 24 dp: filled when the post is liked, outlined when it is
 * not.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.sinfiltro.nativeapp.data.PostDto

private class LikeIconContent(private val selectedPost: PostDto, private val darkMode: Boolean) {
    @Composable
    operator fun invoke() {
        val icon = if (selectedPost.liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder
        // A liked post is always pink, whatever the theme. An unliked post is white in dark mode
        // and dark grey otherwise.
        val tint = if (selectedPost.liked) Color(0xFFFF477E) else if (darkMode) Color.White else Color(0xFF292A30)
        Icon(imageVector = icon, contentDescription = "Me gusta", modifier = Modifier.size(24.dp), tint = tint)
    }
}
