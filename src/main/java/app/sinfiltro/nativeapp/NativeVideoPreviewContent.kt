/*
 * Shows a preview panel for a pending video before it is sent: a header with the filename and a
 * close button, an embedded VideoView that plays once prepared, a hint line and a cancel/send
 * button pair. The caller supplies the video, theme flag, sending flag and both callbacks, and the
 * panel keeps no state of its own. While sending is true, every control that could cancel or send
 * again is disabled until the caller clears the flag.
 */
package app.sinfiltro.nativeapp

import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The constructor values are plain fields, not Compose state, so changed values only show through
 * a new instance whose render is called again.
 */
internal class NativeVideoPreviewContent(
    private val pending: PendingNativeVideo,
    private val darkMode: Boolean,
    private val onCancel: () -> Unit,
    private val sending: Boolean,
    private val onSend: () -> Unit,
) {
    @Composable
    fun render() {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Vista previa", fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    Text(
                        pending.filename,
                        color = if (darkMode) Color(0xFFA6A19A) else Color.White.copy(alpha = 0.62f),
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                }
                // Disabled while sending so a send in progress cannot be cancelled from the
                // header, matching the Cancelar button below.
                IconButton(onClick = onCancel, enabled = !sending) {
                    closeIcon(darkMode = darkMode)
                }
            }
            // The height is clamped between 190 and 340 dp, and clipping before the background
            // keeps the black fill inside the rounded corners.
            AndroidView(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 190.dp, max = 340.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(Color.Black),
                factory = { ctx ->
                    VideoView(ctx).apply {
                        // The tag remembers which uri is loaded so updates only reload on change
                        tag = pending.uri.toString()
                        setVideoURI(pending.uri)
                        val controller = MediaController(ctx)
                        controller.setAnchorView(this)
                        setMediaController(controller)
                        // Playback starts by itself once prepared and runs once without looping,
                        // while the anchored MediaController gives pause and seek controls.
                        setOnPreparedListener { player ->
                            player.isLooping = false
                            player.start()
                        }
                    }
                },
                update = { view ->
                    if (view.tag != pending.uri.toString()) {
                        view.tag = pending.uri.toString()
                        // Loading a new uri makes the view prepare again, and the prepared
                        // listener set in the factory starts the new clip.
                        view.setVideoURI(pending.uri)
                    }
                },
            )
            // The hint depends on viewOnce, warning that the video can be watched only once after
            // sending.
            Text(
                if (pending.viewOnce) {
                    "Este vídeo se enviará para verse una sola vez."
                } else {
                    "Revisa el vídeo antes de enviarlo."
                },
                color = if (darkMode) Color(0xFFA6A19A) else Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = onCancel,
                    modifier = Modifier.weight(1f),
                    enabled = !sending,
                ) { outlinedLabel("Cancelar", darkMode = darkMode) }
                // Both buttons split the row width through weight 1 and share the same enabled
                // rule, and sendLabel also receives the sending flag.
                Button(
                    onClick = onSend,
                    modifier = Modifier.weight(1f),
                    enabled = !sending,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (darkMode) Color(0xFF333333) else Color.White,
                        contentColor = if (darkMode) Color(0xFFD6D0C5) else Color.Black,
                    ),
                ) { sendLabel(sending, darkMode = darkMode) }
            }
        }
    }
}
