/*
 * Shows stories one at a time over the screen in their plain form, starting at startIndex: the
 * story's picture (videos show their title), its author and title, buttons to the previous and
 * next story, a close button and, when the story may be removed, a delete button that hands the
 * story to onDelete.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage

@Composable
internal fun NativeStoryViewer(
    items: List<NativeStoryItem>,
    onClose: () -> Unit,
    startIndex: Int,
    interactionsEnabled: Boolean,
    onDelete: (NativeStoryItem) -> Unit
) {
    var index by remember(items) { mutableIntStateOf(startIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))) }
    val story = items.getOrNull(index) ?: return
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(story.authorName, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                if (story.canDelete) TextButton(onClick = { onDelete(story) }) { Text("Eliminar", color = Color.White) }
                TextButton(onClick = onClose) { Text("Cerrar", color = Color.White) }
            }
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                if (story.video) Text(story.title.ifBlank { "Video" }, color = Color.White)
                else AsyncImage(story.url, story.title, rememberAuthenticatedImageLoader(), Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            if (story.title.isNotBlank()) Text(story.title, color = Color.White)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(enabled = index > 0, onClick = { index-- }) { Text("Anterior", color = Color.White) }
                TextButton(enabled = index < items.lastIndex, onClick = { index++ }) { Text("Siguiente", color = Color.White) }
            }
        }
    }
}
