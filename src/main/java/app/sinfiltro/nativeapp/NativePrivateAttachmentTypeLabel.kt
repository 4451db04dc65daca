/*
 * Chooses the uppercase type badge text for a private attachment and shows it as a small bold
 * label.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun NativePrivateAttachmentTypeLabel(
    isSinf: Boolean,
    isImage: Boolean,
    isVideo: Boolean,
    mime: String,
    sinMimeDetected: MutableState<String>
) {
    // Order matters. A SINF item is labeled by the MIME held in sinMimeDetected and falls back to
    // the encrypted-media label while that value matches no prefix. Only non-SINF items use
    // isImage, isVideo or the declared mime. Reading the state's value here makes the label
    // recompose when it changes.
    val label = when {
        isSinf && sinMimeDetected.value.startsWith("image/") -> "FOTO SINF"
        isSinf && sinMimeDetected.value.startsWith("video/") -> "VÍDEO SINF"
        isSinf && sinMimeDetected.value.startsWith("audio/") -> "AUDIO SINF"
        isSinf -> "MEDIO SINF CIFRADO"
        isImage -> "FOTO"
        isVideo -> "VÍDEO"
        mime.startsWith("audio/") -> "AUDIO"
        else -> "ARCHIVO"
    }
    Text(label, modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp), fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
}
