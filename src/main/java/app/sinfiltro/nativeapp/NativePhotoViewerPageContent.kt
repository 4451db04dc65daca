/*
 * Draws one pager page, fading, shrinking and shifting it by its distance from the current scroll
 * position. It also tells the inner page whether it is the one the pager has settled on.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.math.abs

@Composable
internal fun PagerScope.NativePhotoViewerPageContent(
    page: Int,
    pages: List<NativePhotoTarget>,
    pagerState: PagerState
) {
    val target = pages.getOrNull(page) ?: return
    // Signed distance in pages, zero when centered. For example, currentPage 2, page 3 and
    // fraction 0.4 give -0.6.
    val pageOffset = (pagerState.currentPage - page) + pagerState.currentPageOffsetFraction
    // Rebuilt whenever the offset changes. Distance is capped at 1, so farther pages get the same
    // floor of alpha 0.8 and scale 0.955.
    val graphicsLayerBlock = remember(pageOffset) {
        { layer: GraphicsLayerScope ->
            val distance = abs(pageOffset).coerceIn(0f, 1f)
            layer.alpha = 1f - (0.20f * distance)
            layer.scaleX = 1f - (0.045f * distance)
            layer.scaleY = 1f - (0.045f * distance)
            // The shift is 3.5% of the layer width per page of offset, with the sign opposite to
            // the offset.
            layer.translationX = (-pageOffset) * layer.size.width * 0.035f
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer(graphicsLayerBlock),
        contentAlignment = Alignment.Center
    ) {
        NativePhotoViewerPage(
            target,
            pagerState.settledPage == page
        )
    }
}
