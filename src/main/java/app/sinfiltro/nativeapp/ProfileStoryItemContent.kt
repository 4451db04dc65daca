/*
 * Draws a horizontally scrolling row of story avatars for a profile, meant to sit inside a lazy
 * list item. The class holds shared state handles that it is given and never creates. The
 * composable reads the current story list from profileStoryItems and, on taps, only writes flags
 * and ids into the other states; it opens nothing itself. On the user's own profile, an add tile
 * leads the row, and each story gets highlight and delete buttons that are disabled while
 * storyActionBusy is true.
 */
package app.sinfiltro.nativeapp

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
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Every constructor parameter is state owned by whoever builds this object, so writes made here
 * are seen by anything else holding the same handles; the two int states receive story ids.
 */
internal class ProfileStoryItemContent(
    private val isOwnProfile: Boolean,
    private val showAddStorySheet: MutableState<Boolean>,
    private val profileAccent: Color,
    private val profileText: Color,
    private val profileStoryItems: MutableState<List<NativeStoryItem>>,
    private val ghostMode: Boolean,
    private val darkMode: Boolean,
    private val activeProfileViewerItems: MutableState<List<NativeStoryItem>>,
    private val showProfileStoryViewer: MutableState<Boolean>,
    private val highlightStoryId: androidx.compose.runtime.MutableIntState,
    private val highlightTitle: MutableState<String>,
    private val pendingDeleteStoryId: androidx.compose.runtime.MutableIntState,
    private val storyActionBusy: MutableState<Boolean>,
) {
    /**
     * Declared on LazyItemScope so it can only be called from a lazy list item; the body itself
     * never uses the receiver.
     */
    @Composable
    fun LazyItemScope.Content() {
        // rememberScrollState keeps the scroll offset across recompositions of this item, and
        // horizontalScroll lets the 66dp tiles, spaced 14dp apart, run past the screen width.
        Row(
                            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(start = 0.dp, top = 18.dp, end = 0.dp, bottom = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            // The add tile appears only on the user's own profile; tapping it sets
                            // showAddStorySheet to true, and nothing in this class sets it back to
                            // false.
                            if (isOwnProfile) {
                                Column(
                                    Modifier.width(66.dp).clickable { showAddStorySheet.value = true },
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // A 64dp circle with a thin accent border at 70% alpha, inset
                                    // 3dp, so the add tile lines up with the 64dp story avatars
                                    // that follow it.
                                    Box(
                                        Modifier
                                            .size(64.dp)
                                            .border(1.5.dp, profileAccent.copy(alpha = 0.7f), CircleShape)
                                            .padding(3.dp)
                                            .clip(CircleShape)
                                            .background(Color.Transparent),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Icon(Icons.Filled.Add, null, tint = profileText, modifier = Modifier.size(25.dp))
                                    }
                                    Text(
                                        "Tu historia",
                                        color = profileText,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        maxLines = 1,
                                        modifier = Modifier.padding(top = 7.dp)
                                    )
                                }
                            }
                            // Reading profileStoryItems.value here makes the row recompose
                            // whenever the list is replaced; with an empty list the row holds only
                            // the add tile, or nothing on another user's profile.
                            val storyItems = profileStoryItems.value
                            // The index is used only to number the fallback label.
                            storyItems.forEachIndexed { index, storyItem ->
                                Column(Modifier.width(66.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                    Box(Modifier.size(64.dp), contentAlignment = Alignment.TopStart) {
                                        // Ghost mode takes priority over the theme: with ghostMode
                                        // true and darkMode false the fill is gray, not white.
                                        val ringBg = if (ghostMode) Color(0xFF9A9A9A) else if (!darkMode) Color.White else Color(0xFF222222)
                                        // The sweep gradient starts and ends on the same color, so
                                        // the ring has no visible seam where the sweep wraps
                                        // around; the 4dp padding leaves a gap between the ring
                                        // and the clipped fill.
                                        Box(
                                            Modifier
                                                .fillMaxSize()
                                                .border(3.dp, Brush.sweepGradient(listOf(Color(0xFFFFB000), Color(0xFFFF3D77), Color(0xFF9B5CFF), Color(0xFF00C7FF), Color(0xFFFFB000))), CircleShape)
                                                .padding(4.dp)
                                                .clip(CircleShape)
                                                .background(ringBg)
                                                .clickable {
                                                    // Every avatar hands the viewer the whole list, not
                                                    // just the tapped item. The list is assigned at tap
                                                    // time, so a later replacement of
                                                    // profileStoryItems.value does not change
                                                    // activeProfileViewerItems until the next tap.
                                                    activeProfileViewerItems.value = profileStoryItems.value
                                                    showProfileStoryViewer.value = true
                                                },
                                            contentAlignment = Alignment.TopStart
                                        ) {
                                            // The query string is dropped before the
                                            // case-insensitive extension check. For example,
                                            // "a/b.SIN?x=1" becomes "a/b.SIN", matches ".sin" and
                                            // goes to SinfGenericMedia, while "a/b.jpg?x=1" is
                                            // shown with AsyncImage.
                                            if (storyItem.url.isNotBlank() && !storyItem.url.substringBefore('?').endsWith(".sin", true)) {
                                                // The story title serves as the image's content
                                                // description, and the loader comes from
                                                // rememberAuthenticatedImageLoader.
                                                AsyncImage(storyItem.url, storyItem.title, imageLoader = rememberAuthenticatedImageLoader(), contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize().clip(CircleShape))
                                            } else if (storyItem.url.isNotBlank()) {
                                                // Appends story_id with the right separator. For id
                                                // 7, "v.sin?t=1" becomes "v.sin?t=1&story_id=7" and
                                                // "v.sin" becomes "v.sin?story_id=7", so each story
                                                // passes a distinct URL.
                                                SinfGenericMedia(storyItem.url + if (storyItem.url.contains("?")) "&story_id=${storyItem.id}" else "?story_id=${storyItem.id}", "historia", Modifier.fillMaxSize().clip(CircleShape), showControls = true, maximized = false)
                                            } else {
                                                // A blank URL gets a centered play icon as a
                                                // placeholder, so the avatar is never empty.
                                                Icon(Icons.Filled.PlayArrow, null, tint = profileText, modifier = Modifier.align(Alignment.Center).size(25.dp))
                                            }
                                        }
                                        // These overlays are declared after the avatar, so they
                                        // draw on top of it; the 3dp offsets push each button
                                        // partly past the 64dp box's corner.
                                        if (isOwnProfile) {
                                            Box(
                                                Modifier
                                                    .align(Alignment.TopEnd)
                                                    .offset(3.dp, (-3).dp)
                                                    .size(23.dp)
                                                    .clip(CircleShape)
                                                    .background(Color(0xE6000000))
                                                    .clickable(enabled = !storyActionBusy.value) {
                                                        // The id and the title are set together on the same
                                                        // tap, and the title is cut to its first 60
                                                        // characters, so a 75-character title arrives as 60.
                                                        highlightStoryId.intValue = storyItem.id
                                                        highlightTitle.value = storyItem.title.take(60)
                                                    },
                                                contentAlignment = Alignment.Center
                                            ) {
                                                Icon(Icons.Filled.Add, "Crear destacada", tint = Color.White, modifier = Modifier.size(15.dp))
                                            }
                                            // The delete button only records the story id in
                                            // pendingDeleteStoryId; nothing is removed from
                                            // profileStoryItems here.
                                            Box(
                                                Modifier
                                                    .align(Alignment.BottomEnd)
                                                    .offset(3.dp, 3.dp)
                                                    .size(23.dp)
                                                    .clip(CircleShape)
                                                    .background(Color(0xE6000000))
                                                    .clickable(enabled = !storyActionBusy.value) { pendingDeleteStoryId.intValue = storyItem.id },
                                                contentAlignment = Alignment.Center
                                            ) {
                                                Icon(Icons.Filled.Delete, "Eliminar historia", tint = Color.White, modifier = Modifier.size(13.dp))
                                            }
                                        }
                                    }
                                    // Blank titles fall back to a 1-based label, so the third
                                    // story without a title reads "Historia 3"; long titles stay
                                    // on one line and end in an ellipsis within the 66dp column.
                                    Text(
                                        storyItem.title.ifBlank { "Historia ${index + 1}" },
                                        color = profileText,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.padding(top = 7.dp)
                                    )
                                }
                            }
                        }
    }
}
