/*
 * Draws one group's cover tile inside a lazy list item: a 3:4 box with a dark gradient background
 * holds the group's image or a placeholder icon. A shade layer is then drawn over it. The image
 * comes from the cover URL, or the avatar URL when the cover is blank. The URL's extension decides
 * whether SinfNativeImage or Coil's AsyncImage draws it.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.sinfiltro.nativeapp.data.NativeGroupItemDto
import coil.compose.AsyncImage

/**
 * Keeps the group DTO; invoke is an extension on LazyItemScope, so the tile can only be emitted
 * from inside a lazy list item.
 */
internal class NativeGroupCoverItem(private val g: NativeGroupItemDto) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // aspectRatio(0.75f) makes the height width divided by 0.75, so a 300dp wide tile is 400dp
        // tall.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color(0xFF030303),
                            Color(0xFF292929),
                            Color(0xFF070707)
                        )
                    )
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // Cover image first, the avatar when no cover is set
            val imgRaw = (g.cover_url ?: "").ifBlank { g.avatar_url ?: "" }
            if (imgRaw.isNotBlank()) {
                // The query string is cut off before the extension check, so "x.sin?v=2" counts as
                // .sin while "x.jpg?f=.sin" does not.
                val imgPathIsSin = imgRaw.substringBefore('?').endsWith(".sin", ignoreCase = true)
                if (imgPathIsSin) {
                    // Only in this branch is the raw URL passed unchanged; the other branch sends
                    // it through fullUrl first.
                    SinfNativeImage(
                        url = imgRaw,
                        contentDescription = "portada",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // Non-.sin images load through the loader from
                    // rememberAuthenticatedImageLoader rather than Coil's default loader.
                    val groupImageLoader = rememberAuthenticatedImageLoader()
                    AsyncImage(
                        model = fullUrl(imgRaw),
                        contentDescription = "Portada de ${g.nombre}",
                        imageLoader = groupImageLoader,
                        modifier = Modifier.fillMaxSize(),
                        alignment = remember { CenteredUpperAlignment },
                        contentScale = ContentScale.Crop
                    )
                }
            } else {
                // Reached when both cover_url and avatar_url are null or blank; a faint group icon
                // is shown on its own gradient.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.linearGradient(
                                listOf(Color(0xFF303030), Color(0xFF080808))
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.Groups,
                        contentDescription = null,
                        modifier = Modifier.size(110.dp),
                        tint = Color.White.copy(alpha = 0.22f)
                    )
                }
            }
            // Drawn last, so it lies over the image or placeholder; it is clear down to 22% of the
            // height, then darkens to black at about 42% opacity at the bottom.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0.00f to Color.Transparent,
                            0.22f to Color.Transparent,
                            0.65f to Color(0x1F000000),
                            1.00f to Color(0x6B000000)
                        )
                    )
            )
        }
    }
}
