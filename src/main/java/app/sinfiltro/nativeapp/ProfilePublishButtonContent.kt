/*
 * Draws the inside of the publish button, driven by the uploadingStory flag. While it is true, a
 * spinner replaces the send icon and the label switches to the publishing text. Because the flag's
 * value is read during composition, the content recomposes whenever an upload starts or ends.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ProfilePublishButtonContent(uploadingStory: MutableState<Boolean>) {
    if (uploadingStory.value) {
        // The spinner and the icon share a 17 dp size, so swapping them does not change the row's
        // height.
        CircularProgressIndicator(
            modifier = Modifier.size(17.dp),
            strokeWidth = 2.dp,
            color = Color(0xFF222222)
        )
    } else {
        Icon(
            imageVector = Icons.Filled.Send,
            contentDescription = null,
            modifier = Modifier.size(17.dp)
        )
    }
    Spacer(Modifier.width(8.dp))
    Text(if (uploadingStory.value) "Publicando…" else "Publicar historia")
}
