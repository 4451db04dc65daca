/*
 * Draws the picker row that resets the font choice to the system default. Its highlight depends
 * only on whether the current selection string is blank. Tapping it sends null to the selection
 * callback and then closes the picker.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.sinfiltro.nativeapp.data.NativeFontDto

@Composable
internal fun LazyItemScope.NativeFontPickerItem(
    selectedFont: String,
    darkMode: Boolean,
    onSelectFont: (NativeFontDto?) -> Unit,
    onDismiss: () -> Unit,
) {
    // An empty or whitespace-only name counts as the default, so this row shows as selected
    // whenever no font is set.
    val isDefault = selectedFont.isBlank()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (isDefault) {
                    Color(0xFFFFF0F0)
                } else {
                    // Only the unselected background follows darkMode. The selected tint and red
                    // border are the same in both themes.
                    if (darkMode) Color(0xFF2B2B2B) else Color(0xFFF5F5F5)
                }
            )
            .border(
                width = 1.dp,
                color = if (isDefault) Red else Color.Transparent,
                shape = RoundedCornerShape(12.dp),
            )
            .clickable {
                // Null stands for the system default. The callback runs before onDismiss, so the
                // choice is handed over before the picker is asked to close.
                onSelectFont(null)
                onDismiss()
            }
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the label take the remaining width, which pushes the check icon to the
        // row's end.
        Text(
            text = "Fuente predeterminada del sistema",
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
        )
        if (isDefault) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Red,
            )
        }
    }
}
