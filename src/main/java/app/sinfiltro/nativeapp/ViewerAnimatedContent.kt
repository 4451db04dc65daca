/*
 * Draws the top bar of a post viewer: a round close button at the left and, for carousels with
 * more than one item, a page counter at the right. The caller owns the three mutable states and
 * the pager state. This code reads the pager's current page and writes the states only when close
 * is tapped.
 */
package app.sinfiltro.nativeapp

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.sinfiltro.nativeapp.data.PostDto

private class ViewerAnimatedContent(
    private val initialViewerPost: PostDto?,
    private val onViewerClosed: () -> Unit,
    private val viewerCarousel: List<String>,
    private val viewerPostState: MutableState<PostDto?>,
    private val viewerExpandedState: MutableState<Boolean>,
    private val viewerCommentSheetOpenState: MutableState<Boolean>,
    private val viewerPagerState: PagerState
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 12.dp, end = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // Tapping close clears the shown post and resets the other two states, so later reads
            // see expanded set to true and the comment sheet closed.
            Box(Modifier.size(42.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.48f)).clickable {
                viewerPostState.value = null
                viewerExpandedState.value = true
                viewerCommentSheetOpenState.value = false
                // The callback runs only when an initial post was passed in. With a null initial
                // post, closing only changes the three local states.
                if (initialViewerPost != null) onViewerClosed()
            }, contentAlignment = Alignment.Center) {
                Icon(imageVector = Icons.Filled.Close, contentDescription = "Cerrar visor", tint = Color.White)
            }
            // The counter is left out when the carousel has one item or none, so that row then
            // holds only the close button at its start.
            if (viewerCarousel.size > 1) {
                Box(Modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.48f)).padding(horizontal = 11.dp, vertical = 7.dp), contentAlignment = Alignment.TopStart) {
                    // currentPage counts from zero, so the first page of a three-item carousel
                    // reads 1/3 and the last reads 3/3.
                    Text(text = "${viewerPagerState.currentPage + 1}/${viewerCarousel.size}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
