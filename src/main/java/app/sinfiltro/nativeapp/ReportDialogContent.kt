/*
 * Renders the body of a report dialog for a post: a radio-style list of reasons, an optional
 * free-text description, and Cancel and Send buttons. All state lives in MutableState objects
 * owned by the caller, so the dialog reads and writes that state directly. The dialog is shown
 * while reportPost holds a post and is closed by setting it to null. Sending sets sendingReport to
 * true, which disables every control and shows a spinner, then submits the report in scope.
 * Success closes the dialog and resets the inputs, while failure keeps them for a retry.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.sinfiltro.nativeapp.data.PostDto

import kotlinx.coroutines.CoroutineScope

/**
 * Takes shared state as constructor fields rather than owning it. selected supplies only the post
 * id, and context is used only to show toasts.
 */
internal class ReportDialogContent(
    private val darkMode: Boolean,
    private val reportReason: MutableState<String>,
    private val sendingReport: MutableState<Boolean>,
    private val reportDescription: MutableState<String>,
    private val scope: CoroutineScope,
    private val selected: PostDto,
    private val context: Context,
    private val reportPost: MutableState<PostDto?>
) {
    /**
     * Declared as an extension on ColumnScope so that it can be invoked from inside the caller's
     * Column content. The reason list, the text field and the button row stack in that Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
    // The first item of each pair is the key stored in reportReason and sent with the report. The
    // second is the label shown to the user. The list is rebuilt on every recomposition.
    val reasons = listOf(
        "sexual" to "Abuso o explotación sexual infantil / contenido sexual",
        "violencia" to "Violencia o amenazas",
        "acoso" to "Acoso o intimidación",
        "spam" to "Spam o fraude",
        "otro" to "Otro contenido inapropiado"
    )
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A row counts as selected when the stored key equals its key. If reportReason holds a key
        // outside this list, no row appears selected, but that key is still what gets sent.
        reasons.forEach { (value, label) ->
            val isSelected = reportReason.value == value
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        when {
                            isSelected -> if (darkMode) Color.White.copy(alpha = 0.12f) else Color(0xFFF0F0F0)
                            else -> Color.Transparent
                        }
                    )
                    .clickable(enabled = !sendingReport.value) {
                        reportReason.value = value
                    }
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (isSelected) "●" else "○",
                    color = if (isSelected) Color(0xFF6EA8FE) else if (darkMode) Color.White.copy(alpha = 0.65f) else Color(0xFF777777),
                    fontSize = 18.sp
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = label,
                    color = if (darkMode) Color.White else Color(0xFF171717),
                    fontSize = 13.sp
                )
            }
        }
    }

        Spacer(Modifier.height(8.dp))
        TextField(
            value = reportDescription.value,
            onValueChange = {
                if (it.length <= 1000) reportDescription.value = it
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 82.dp, max = 150.dp),
            enabled = !sendingReport.value,
            label = null,
            placeholder = {
                Text(
                    text = "+info…",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = if (darkMode) Color.White.copy(alpha = 0.42f) else Color(0xFF2D2D2D)
                )
            },
            colors = TextFieldDefaults.colors(
                focusedTextColor = if (darkMode) Color.White else Color(0xFF171717),
                unfocusedTextColor = if (darkMode) Color.White else Color(0xFF171717),
                focusedContainerColor = if (darkMode) Color.White.copy(alpha = 0.09f) else Color(0xFFF5F5F5),
                unfocusedContainerColor = if (darkMode) Color.White.copy(alpha = 0.07f) else Color(0xFFF7F7F7),
                cursorColor = if (darkMode) Color.White else Color(0xFF171717),
                focusedIndicatorColor = if (darkMode) Color.White.copy(alpha = 0.30f) else Color(0xFF777777),
                unfocusedIndicatorColor = if (darkMode) Color.White.copy(alpha = 0.14f) else Color(0xFFCCCCCC)
            )
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Cancel does nothing while sending. Otherwise, clearing reportPost closes the dialog
            // but leaves the chosen reason and typed description in place.
            GlassFeedSecondaryButton(
                text = "Cancelar",
                modifier = Modifier.weight(1f),
                onClick = {
                    if (!sendingReport.value) reportPost.value = null
                }
            )
            Button(
                enabled = !sendingReport.value,
                modifier = Modifier.weight(1f),
                onClick = {
                    sendingReport.value = true
                    scope.launchSafely {
                        // runCatching turns any exception thrown by the report call into a failure
                        // result, so the branches below handle both outcomes.
                        runCatching {
                            SupabaseRepository.reportPost(
                                postId = selected.id,
                                reason = reportReason.value,
                                description = reportDescription.value.ifBlank { null }
                            )
                        }.onSuccess {
                            reportPost.value = null
                            // The reason resets to the first key in the list, so the next report
                            // starts with that option selected.
                            reportReason.value = "sexual"
                            reportDescription.value = ""
                            android.widget.Toast.makeText(context, "Gracias. Revisaremos el contenido.", android.widget.Toast.LENGTH_SHORT).show()
                        }.onFailure {
                            // The toast shows the exception's message or a fallback text. The
                            // dialog stays open with its inputs intact.
                            android.widget.Toast.makeText(
                                context,
                                it.message ?: "No se pudo enviar el reporte.",
                                android.widget.Toast.LENGTH_SHORT
                            ).show()
                        }
                        // This runs after either branch and re-enables the controls, whether the
                        // report succeeded or failed.
                        sendingReport.value = false
                    }
                },
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB42335), contentColor = Color.White)
            ) {
                // The spinner replaces the label for as long as sendingReport is true.
                if (sendingReport.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Enviar reporte", maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
}
}
