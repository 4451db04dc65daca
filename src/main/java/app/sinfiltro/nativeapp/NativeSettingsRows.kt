/*
 * The rows and controls the app-lock settings screen is built from: a pill row with an icon, a
 * title, a subtitle and a trailing control that toggles on tap (NativePillActionRow), a pill row
 * with a radio button for one choice among several (NativePillSelectionRow), the one-line outcome
 * message (appLockMessageLine: red when it reports a failure, green otherwise, nothing when
 * blank), and a full-width button that shows a spinner and ignores taps while its work runs
 * (NativeActionButton).
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun NativePillActionRow(
    title: String,
    subtitle: String,
    icon: @Composable () -> Unit,
    actionContent: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        NativePillTexts(title, subtitle, Modifier.weight(1f))
        actionContent()
    }
}

@Composable
internal fun NativePillSelectionRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    onSelect: () -> Unit,
    tint: Color,
) {
    Surface(
        onClick = onSelect,
        shape = RoundedCornerShape(18.dp),
        color = if (selected) tint.copy(alpha = 0.08f) else Color.Transparent,
        border = BorderStroke(1.dp, if (selected) tint else MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = selected, onClick = onSelect, colors = RadioButtonDefaults.colors(selectedColor = tint))
            NativePillTexts(title, subtitle, Modifier.weight(1f).padding(start = 6.dp))
        }
    }
}

@Composable
private fun NativePillTexts(title: String, subtitle: String, modifier: Modifier) {
    Column(modifier) {
        Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
}

@Composable
internal fun appLockMessageLine(message: String, isError: Boolean) {
    if (message.isBlank()) return
    Text(message, color = if (isError) Color(0xFFE05252) else Color(0xFF168B54), fontSize = 13.sp)
}

@Composable
internal fun NativeActionButton(text: String, onClick: () -> Unit, loading: Boolean) {
    Button(
        onClick = onClick,
        enabled = !loading,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(17.dp),
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(19.dp), strokeWidth = 2.dp)
        else Text(text, fontWeight = FontWeight.Bold)
    }
}
