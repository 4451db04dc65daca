/*
 * Renders a panel for picking a group's arcade background theme: a header with a close icon, an
 * explanatory line, a scrollable list of theme rows, and a bottom close button. All state belongs
 * to the caller. currentTheme decides which row is highlighted, and saving disables every button.
 * Choosing a row only reports its id through onSelectTheme, leaving persistence and closing to the
 * caller. canChangeOnServer changes only the explanatory text, so the list behaves the same either
 * way.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Nothing here stores the selection, so the highlight moves only after the caller passes a new
 * currentTheme back in.
 */
@Composable
internal fun NativeGroupThemePickerContent(
    canChangeOnServer: Boolean,
    darkMode: Boolean,
    currentTheme: String,
    saving: Boolean,
    onSelectTheme: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.SportsEsports, null, tint = Color(0xFF7C3AED))
            Spacer(Modifier.width(8.dp))
            Text("Temas de fondo arcade", modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Disabled while saving so the panel cannot be dismissed mid-save; the bottom Cerrar
            // button follows the same rule.
            IconButton(onClick = onDismiss, enabled = !saving, modifier = Modifier.size(34.dp)) {
                Icon(Icons.Filled.Close, null)
            }
        }
        // The selection buttons stay enabled even when canChangeOnServer is false; only this
        // message differs.
        Text(
            if (canChangeOnServer) "Los miembros verán el mismo tema de videojuego animado." else "Vista previa local en tu dispositivo (solo el fundador sincroniza para todo el grupo).",
            color = if (darkMode) Color(0xFFA6A19A) else Color(0xFF666666),
            fontSize = 12.sp,
        )
        // The 360dp height cap makes a long theme list scroll inside the panel instead of pushing
        // the close row out of view.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keying rows by id keeps each item's identity stable if the list order changes;
            // duplicate ids would make LazyColumn throw.
            items(nativeGroupGameThemes, key = { it.id }) { theme ->
                NativeGroupThemeItem(theme, currentTheme, darkMode, saving, onSelectTheme)
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss, enabled = !saving) {
                Text("Cerrar", fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun NativeGroupThemeItem(
    theme: NativeGameThemeOption,
    currentTheme: String,
    darkMode: Boolean,
    saving: Boolean,
    onSelectTheme: (String) -> Unit,
) {
    // Exact string comparison, so if currentTheme matches no id, no row is highlighted and every
    // button reads Usar.
    val selected = theme.id == currentTheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) Color(0xFF7C3AED).copy(alpha = .14f) else if (darkMode) Color(0xFF25272D) else Color(0xFFF2F3F5), RoundedCornerShape(6.dp))
            .border(1.dp, if (selected) Color(0xFF7C3AED) else Color.Transparent, RoundedCornerShape(6.dp))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(theme.title, fontWeight = FontWeight.Bold)
            // Limited to two lines so long descriptions are cut off rather than making rows very
            // uneven in height.
            Text(theme.subtitle, color = if (darkMode) Color(0xFFC8C3C3) else Color(0xFF606060), fontSize = 11.sp, maxLines = 2)
        }
        // Tapping the already active row still calls onSelectTheme with the same id; the caller
        // decides whether to ignore it.
        TextButton(onClick = { onSelectTheme(theme.id) }, enabled = !saving) {
            Text(if (selected) "Activo" else "Usar", fontWeight = FontWeight.Bold)
        }
    }
}
