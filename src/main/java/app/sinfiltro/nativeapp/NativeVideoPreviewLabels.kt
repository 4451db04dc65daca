/*
 * The labels of the video preview's controls (NativeVideoPreviewContent): the header's close icon,
 * the outlined Cancelar button's text and the send button's text, which reads "Enviando…" while
 * the video goes up. Light text on the dark theme, as the preview's other texts.
 */
package app.sinfiltro.nativeapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

private fun previewLabelColor(darkMode: Boolean) = if (darkMode) Color(0xFFD6D0C5) else Color.White

@Composable
internal fun closeIcon(darkMode: Boolean) = CloseIconContent(previewLabelColor(darkMode))()

@Composable
internal fun outlinedLabel(text: String, darkMode: Boolean) = Text(text, color = previewLabelColor(darkMode))

@Composable
internal fun sendLabel(sending: Boolean, darkMode: Boolean) =
    Text(if (sending) "Enviando…" else "Enviar", fontWeight = FontWeight.Bold, color = if (darkMode) Color(0xFFD6D0C5) else Color.Black)
