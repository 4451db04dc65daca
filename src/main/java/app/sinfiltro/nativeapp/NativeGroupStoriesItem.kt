/*
 * Draws the group stories card inside a lazy list item: a header with a reload button, a
 * horizontally scrolling strip with an add tile and then one thumbnail per story, and a status
 * line below. The caller owns every MutableState holder. This code reads them to draw and writes
 * them only from click handlers, and it redraws when the caller or loadStories changes them.
 * Tapping the add tile launches storyPicker. Tapping a story sets selectedStoryIndex and then
 * showStoryViewer. Reload runs loadStories in scope with the same holders.
 */
package app.sinfiltro.nativeapp

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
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
import app.sinfiltro.nativeapp.data.NativeGroupItemDto
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own, because every holder is shared with the caller. groupId and
 * currentUserId are only passed on to loadStories.
 */
internal class NativeGroupStoriesItem(
    private val card: Color,
    private val sub: Color,
    private val fg: Color,
    private val scope: CoroutineScope,
    private val groupId: Int,
    private val currentUserId: Int,
    private val loadingStories: MutableState<Boolean>,
    private val storiesError: MutableState<String>,
    private val group: MutableState<NativeGroupItemDto?>,
    private val groupStories: MutableState<List<GroupStoryRow>>,
    private val storyPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val uploadingStory: MutableState<Boolean>,
    private val darkMode: Boolean,
    private val selectedStoryIndex: MutableIntState,
    private val showStoryViewer: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
                // Modifier order matters here. The outer padding gives the margins, and clip
                // before background rounds the painted card. The last padding is the inner spacing
                // inside the coloured area. With background placed before clip, the corners would
                // be painted square.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp)
                        .padding(top = 14.dp, bottom = 12.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(card)
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Icon(Icons.Default.Bolt, contentDescription = null, tint = Color(0xFFF5A623))
                        Spacer(Modifier.width(8.dp))
                        Text("Historias del grupo", color = fg, fontWeight = FontWeight.Bold)
                        // The weighted spacer takes all the leftover width, which pushes the "24
                        // horas" label and the reload button to the right edge.
                        Spacer(Modifier.weight(1f))
                        Text("24 horas", fontSize = 11.sp, color = sub)
                        // Reloads the group's stories
                        IconButton(
                            onClick = { scope.launchSafely { loadStories(groupId, loadingStories, storiesError, currentUserId, group, groupStories) } },
                            modifier = Modifier.size(30.dp)
                        ) { RefreshIconContent(sub)() }
                    }
                    // horizontalScroll lets the strip grow wider than the screen for any number of
                    // stories. Unlike a lazy row, it composes every thumbnail at once.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(top = 7.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(
                            modifier = Modifier.width(54.dp).clickable(enabled = !uploadingStory.value) { storyPicker.launch("*/*") },
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(48.dp)
                                    .clip(CircleShape)
                                    .background(Color(if (darkMode) 0xFF383838 else 0xFFF0F0F0))
                                    .border(1.dp, sub.copy(alpha = 0.35f), CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                // During an upload a spinner replaces the plus icon in the same 48
                                // dp circle.
                                if (uploadingStory.value) CircularProgressIndicator(modifier = Modifier.size(23.dp), color = GP_BLUE, strokeWidth = 2.dp)
                                else Icon(Icons.Default.Add, contentDescription = "Añadir historia", tint = fg)
                            }
                            Text("Añadir", fontSize = 10.sp, color = sub, maxLines = 1)
                        }
                        groupStories.value.forEachIndexed { index, story ->
                            Column(
                                modifier = Modifier.width(54.dp).clickable { selectedStoryIndex.intValue = index; showStoryViewer.value = true },
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The border is drawn on the full 48 dp box, and then the 3 dp
                                // padding and the clip shrink the media to a 42 dp circle (48 −
                                // 2·3). This leaves a gap between the ring and the picture.
                                Box(
                                    modifier = Modifier
                                        .size(48.dp)
                                        .border(2.dp, Color(0xFFFFB12B), CircleShape)
                                        .padding(3.dp)
                                        .clip(CircleShape)
                                        .background(Color(0xFF383838)),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // The query string is stripped first, so "x.SIN?t=1" becomes
                                    // "x.SIN" and still matches because case is ignored. A .sin
                                    // URL goes to SinfNativeMedia whatever its type.
                                    if (story.url.substringBefore('?').endsWith(".sin", ignoreCase = true)) {
                                        SinfNativeMedia(story.url, "historia", Modifier.fillMaxSize(), false, true)
                                    } else if (story.type.equals("video", ignoreCase = true)) {
                                        // Videos use the same SinfNativeMedia call. A play icon is
                                        // stacked on top, because a later Box child draws over
                                        // earlier ones.
                                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                            SinfNativeMedia(story.url, "historia", Modifier.fillMaxSize(), false, true)
                                            Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color.White)
                                        }
                                    } else {
                                        // Every other type falls back to a Coil image load with
                                        // the authenticated loader, including blank or unknown
                                        // types. Crop fills the circle and cuts off any overflow.
                                        AsyncImage(model = story.url, contentDescription = null, imageLoader = rememberAuthenticatedImageLoader(), modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                    }
                                }
                                // An empty or whitespace-only author shows "Integrante". Long
                                // names stay on one line and end in an ellipsis within the 54 dp
                                // column.
                                Text(story.author.ifBlank { "Integrante" }, fontSize = 10.sp, color = sub, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            }
                        }
                    }
                    // The progress bar wins while loading, even if older stories are listed. The
                    // message appears only when loading is finished and the list is empty. It
                    // shows storiesError when that is non-blank and the default sentence
                    // otherwise, so an error is never shown while stories exist.
                    if (loadingStories.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), color = GP_BLUE)
                    else if (groupStories.value.isEmpty()) Text(storiesError.value.ifBlank { "Todavía no hay historias en este grupo." }, modifier = Modifier.padding(top = 5.dp), color = sub, fontSize = 11.sp)
                }
    }
}
