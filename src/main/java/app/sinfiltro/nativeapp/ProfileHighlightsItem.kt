/*
 * Draws a horizontally scrolling strip of profile highlights, each a circular cover with a
 * one-line title, and opens the profile story viewer when a cover is tapped. All data and flags
 * live in MutableState holders passed in by the caller, so writes here recompose whatever reads
 * them. A tap goes through showHighlightStory, which looks up the highlight's story among the
 * loaded profile stories. On the owner's profile, a close badge only records the highlight id in
 * pendingRemoveHighlightId and removes nothing itself.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.ProfileHighlightDto
import coil.compose.AsyncImage

/**
 * Runs as a lazy list item; the caller owns every state parameter, and this function only reads
 * them except for the tap and badge handlers.
 */
@Composable
internal fun LazyItemScope.ProfileHighlightsItem(
    profileText: Color,
    profileHighlights: MutableState<List<ProfileHighlightDto>>,
    profileAccent: Color,
    darkMode: Boolean,
    profileStoryItems: MutableState<List<NativeStoryItem>>,
    activeProfileViewerItems: MutableState<List<NativeStoryItem>>,
    showProfileStoryViewer: MutableState<Boolean>,
    context: Context,
    isOwnProfile: Boolean,
    pendingRemoveHighlightId: MutableIntState,
    storyActionBusy: MutableState<Boolean>,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Historias destacadas · ${profileHighlights.value.size}", color = profileText, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 16.dp, bottom = 8.dp))
        // rememberScrollState keeps the scroll offset across recompositions, so the row can be
        // wider than the screen without jumping back on each update.
        Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 2.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // Every highlight is composed at once, because a plain loop is used rather than a lazy
            // row.
            profileHighlights.value.forEach { h ->
                Column(modifier = Modifier.width(66.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    // TopStart alignment lets the close badge below pin itself to TopEnd and
                    // overlap the cover's corner.
                    Box(modifier = Modifier.size(64.dp), contentAlignment = Alignment.TopStart) {
                        // The border is drawn first and padding follows it, which leaves a 4dp gap
                        // between the accent ring and the clipped inner circle. The background
                        // shows through behind transparent or missing covers.
                        Box(modifier = Modifier.fillMaxSize().border(1.dp, profileAccent.copy(alpha = .65f), CircleShape).padding(4.dp).clip(CircleShape).background(if (darkMode) Color(0xFF222222) else Color.White).clickable { showHighlightStory(context, profileStoryItems, h, activeProfileViewerItems, showProfileStoryViewer) }) {
                            // The query string is cut off before the extension check, so
                            // "x/a.SIN?t=1" becomes "x/a.SIN", matches ".sin" ignoring case, and
                            // takes this branch.
                            if (h.portada.isNotBlank() && h.portada.substringBefore('?').endsWith(".sin", ignoreCase = true)) {
                                SinfGenericMedia(h.portada, "miniatura", Modifier.fillMaxSize().clip(CircleShape), true)
                            } else if (h.portada.isNotBlank()) {
                                // Any other non-blank cover is made absolute and loaded with the
                                // authenticated loader, then cropped to fill the circle.
                                AsyncImage(model = h.portada.absoluteUrl(), contentDescription = h.titulo, imageLoader = rememberAuthenticatedImageLoader(), modifier = Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
                            } else {
                                // A blank cover shows a centered Add icon instead of an image.
                                Icon(Icons.Filled.Add, contentDescription = null, tint = profileText, modifier = Modifier.align(Alignment.Center).size(24.dp))
                            }
                        }
                        if (isOwnProfile) {
                            // The offset pushes the badge 3dp past the top-right corner. The badge
                            // is disabled while storyActionBusy is true, and a tap only stores
                            // h.id for later handling.
                            Box(modifier = Modifier.align(Alignment.TopEnd).offset(x = 3.dp, y = (-3).dp).size(22.dp).clip(CircleShape).background(Color(0xE6000000)).clickable(enabled = !storyActionBusy.value) { pendingRemoveHighlightId.intValue = h.id }, contentAlignment = Alignment.Center) {
                                Icon(Icons.Filled.Close, contentDescription = "Quitar de destacadas", tint = Color.White, modifier = Modifier.size(13.dp))
                            }
                        }
                    }
                    // A blank title falls back to "Destacada", and the title is ellipsized to one
                    // line inside the 66dp column.
                    Text(text = h.titulo.ifBlank { "Destacada" }, color = profileText, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 7.dp))
                }
            }
        }
    }
}

// Opens the viewer with the story this highlight points to, or tells the user it is gone.
private fun showHighlightStory(
    context: Context,
    profileStoryItems: MutableState<List<NativeStoryItem>>,
    highlight: ProfileHighlightDto,
    activeProfileViewerItems: MutableState<List<NativeStoryItem>>,
    showProfileStoryViewer: MutableState<Boolean>,
) {
    // All loaded items with the highlight's story id are kept, so duplicates all reach the viewer.
    // The list is empty when that story isn't among profileStoryItems.
    val match = profileStoryItems.value.filter { it.id == highlight.historia_id }
    if (match.isNotEmpty()) {
        // The items are set before the viewer flag, so the viewer already has content when it is
        // shown.
        activeProfileViewerItems.value = match
        showProfileStoryViewer.value = true
    } else {
        Toast.makeText(context, "Esta historia ya no está disponible.", Toast.LENGTH_SHORT).show()
    }
}
