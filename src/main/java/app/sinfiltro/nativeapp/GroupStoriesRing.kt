/*
 * The group profile's row of stories: an add button first, then one bubble per story (its title or
 * author), a spinner while they load and the load's error. A tapped bubble passes its index.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun GroupStoriesRing(
    stories: List<GroupStoryRow>,
    loading: Boolean,
    error: String,
    darkMode: Boolean,
    onAdd: () -> Unit,
    onOpen: (Int) -> Unit
) {
    val bubble = if (darkMode) Color(0xFF333333) else Color(0xFFF2F2F2)
    val fg = if (darkMode) Color.White else Color(0xFF171717)
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Box(Modifier.size(64.dp).clip(CircleShape).background(Red).clickable(onClick = onAdd), contentAlignment = Alignment.Center) {
                Text("+", color = Color.White, fontSize = 26.sp)
            }
        }
        if (loading) item { CircularProgressIndicator(Modifier.padding(16.dp).size(28.dp), color = Red) }
        if (error.isNotBlank()) item { Text(error, color = Red, fontSize = 12.sp, modifier = Modifier.padding(top = 20.dp)) }
        itemsIndexed(stories, key = { _, story -> story.id }) { index, story ->
            Box(Modifier.size(64.dp).clip(CircleShape).background(bubble).clickable { onOpen(index) }, contentAlignment = Alignment.Center) {
                Text(story.title.ifBlank { story.author }, color = fg, fontSize = 10.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
            }
        }
    }
}
