/*
 * Renders the form for scheduling an outing in a private chat: a name, a date, a time and a
 * one-hour reminder toggle. The caller owns every MutableState, so each edit is written straight
 * back into its holder and the content only reads them. Submission goes through onCreate, and busy
 * locks both buttons while a create is in progress.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ScheduledOutingDialogContent(
    fg: Color, // foreground
    muted: Color, // secondary text
    name: MutableState<String>, // outing name
    date: MutableState<String>, // ISO date
    time: MutableState<String>, // 24h time
    reminder: MutableState<Boolean>, // optional reminder
    busy: Boolean, // creating
    onDismiss: () -> Unit, // close
    darkMode: Boolean, // theme
    onCreate: (String, String, String, Boolean) -> Unit // create
) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Programar una salida", color = fg, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Text("La invitación aparecerá en este chat privado.", color = muted, fontSize = 12.sp)
        // Pasted or typed text past 80 characters is cut off, so the name never exceeds that
        // length.
        OutlinedTextField(
            name.value,
            { name.value = it.take(80) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nombre de la salida") },
            placeholder = { Text("Ej. Cena del viernes") }
        )
        // Ten characters is exactly the AAAA-MM-DD length, so typing past a full date is ignored.
        OutlinedTextField(
            date.value,
            { date.value = it.take(10) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Fecha (AAAA-MM-DD)") }
        )
        // Five characters fits HH:MM exactly.
        OutlinedTextField(
            time.value,
            { time.value = it.take(5) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Hora (HH:MM)") }
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = reminder.value, onCheckedChange = { reminder.value = it })
            Column {
                Text("Sonar una hora antes", color = fg, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text("Recordatorio para los participantes", color = muted, fontSize = 11.sp)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Create is enabled only when all four checks hold. The time regex allows hours 00–23
            // and minutes 00–59, so 23:59 passes while 24:00 and 9:30 fail. A whitespace-only name
            // fails isNotBlank, so the trimmed name passed to onCreate is never empty.
            val valid = !busy && name.value.isNotBlank() && date.value.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) && time.value.matches(Regex("([01]\\d|2[0-3]):[0-5]\\d"))
            // The accent inverts with the theme: white with black text in dark mode, near-black
            // with white text otherwise.
            val accent = if (darkMode) Color.White else Color(0xFF171717)
            val onAccent = if (darkMode) Color.Black else Color.White
            // Cancel is disabled while busy, so this button cannot close the dialog during a
            // create.
            TextButton(onDismiss, Modifier.weight(1f), enabled = !busy) { Text("Cancelar", color = fg) }
            // For date and time, trimming changes nothing, because the full-string regex match
            // already rules out spaces.
            Button(
                { onCreate(name.value.trim(), date.value.trim(), time.value.trim(), reminder.value) },
                Modifier.weight(1f),
                enabled = valid,
                colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = onAccent)
            ) { Text(if (busy) "Programando…" else "Programar") }
        }
    }
}
