/*
 * Draws a floating pill-shaped bar under a shown post, with a tappable comment prompt, a coin
 * button and a like button. It keeps no state of its own. It only writes state the caller owns
 * (the comment-sheet flag, `coinAmount`, `coinPost`) and passes likes to `onLike`. Because it
 * extends `AnimatedVisibilityScope`, it can only be called inside an `AnimatedVisibility` content
 * block. A null `selectedPost` still renders the bar. In that case the coin button stores null and
 * the like button passes null.
 */
package app.sinfiltro.nativeapp

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MonetizationOn
import androidx.compose.material.icons.rounded.ThumbUp
import androidx.compose.material.icons.rounded.ThumbUpOffAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.sinfiltro.nativeapp.data.PostDto

@Composable
internal fun AnimatedVisibilityScope.CommentBarContent(
    selectedPost: PostDto?,
    viewerCommentSheetOpen: MutableState<Boolean>,
    coinAmount: MutableIntState,
    coinPost: MutableState<PostDto?>,
    onLike: (PostDto?) -> Unit,
    darkMode: Boolean
) {
    // The shadow comes before the clip so the shadow is not cut away. The clip comes before the
    // background so the fill takes the circle shape. The last padding only insets the children.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 12.dp, bottom = 44.dp)
            .height(62.dp)
            .shadow(8.dp, CircleShape, clip = false)
            .clip(CircleShape)
            .background(
                if (darkMode) {
                    Color(0xF2222222)
                } else {
                    Color(0xF2FFFFFF)
                }
            )
            .padding(horizontal = 9.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // `weight(1f)` gives the prompt all width left over after the two fixed 44dp buttons. The
        // clip sits before `clickable`, so the touch ripple stays inside the pill.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clip(CircleShape)
                .clickable { viewerCommentSheetOpen.value = true }
                .padding(start = 13.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                "Escribe un comentario...",
                fontSize = 13.sp,
                maxLines = 1,
                color = if (darkMode) {
                    Color(0xFFBFC1C9)
                } else {
                    Color(0xFF777982)
                }
            )
        }
        // When no post is shown, `coinPost` is set to null while `coinAmount` still becomes 1.
        IconButton(
            onClick = {
                // Start a coin gift of one coin for the shown post
                coinAmount.intValue = 1
                coinPost.value = selectedPost
            },
            modifier = Modifier.size(44.dp)
        ) { Icon(Icons.Rounded.MonetizationOn, "Monedas", tint = Ink) }
        IconButton(
            onClick = { onLike(selectedPost) },
            modifier = Modifier.size(44.dp)
        ) {
            // This is true only when a post is shown and its `liked` is true. No post gives the
            // outline icon and grey tint.
            val liked = selectedPost?.liked == true
            // The content description is null, so screen readers get no label for this icon.
            Icon(
                if (liked) Icons.Rounded.ThumbUp else Icons.Rounded.ThumbUpOffAlt,
                null,
                tint = if (liked) {
                    BrandBlue
                } else if (darkMode) {
                    Color(0xFFBFC1C9)
                } else {
                    Color(0xFF777982)
                }
            )
        }
    }
}
