/*
 * The font picker's body (NativeFontPickerDialog): a title, the loading or error line, the row for
 * the system's default font, then one row per catalogue font with its name drawn in its own
 * family once that has loaded. The chosen row is marked; a tap hands the font over and closes.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.NativeFontDto

@Composable
internal fun NativeFontPickerDialogContent(
    selectedFont: String,
    darkMode: Boolean,
    loading: Boolean,
    errorText: String,
    fonts: List<NativeFontDto>,
    families: Map<String, FontFamily>,
    onDismiss: () -> Unit,
    onSelectFont: (NativeFontDto?) -> Unit,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Elige una fuente", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (loading) Text("Cargando fuentes…", fontSize = 13.sp)
        if (errorText.isNotBlank()) Text(errorText, color = Red, fontSize = 13.sp)
        LazyColumn(Modifier.heightIn(max = 380.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            item { NativeFontPickerItem(selectedFont, darkMode, onSelectFont, onDismiss) }
            items(fonts.size, NativeFontItemsKey({ it.archivo }, fonts), NativeFontItemsContentType(NativeFontItemsContentTypeDefault, fonts)) { index ->
                val font = fonts[index]
                val chosen = font.archivo == selectedFont
                Text(
                    font.nombre + if (chosen) "  ✓" else "", fontFamily = families[font.archivo], fontSize = 16.sp, color = if (chosen) Color(0xFF171717) else Color.Unspecified,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(if (chosen) Color(0xFFFFF0F0) else if (darkMode) Color(0xFF2B2B2B) else Color(0xFFF5F5F5))
                        .clickable(onClick = NativeFontSelectAction(onSelectFont, font, onDismiss)).padding(horizontal = 12.dp, vertical = 11.dp),
                )
            }
        }
        TextButton(onClick = onDismiss) { Text("Cerrar") }
    }
}
