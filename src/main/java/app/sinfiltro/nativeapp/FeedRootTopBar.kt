/*
 * The top bar shared by the home feed and search: the brand, then buttons for dark mode, search,
 * publish, notifications, the admin panel (administrators only) and the user's own profile, shown
 * by the initial of the user's name.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.UserDto

/**
 * The bar holds no state. Each button calls its lambda, fg tints the brand and every icon, and the
 * profile circle is drawn from user.nombre alone.
 */
@Composable
internal fun FeedRootTopBar(
    user: UserDto,
    darkMode: Boolean,
    ghostMode: Boolean,
    fg: Color,
    onToggleTheme: () -> Unit,
    onSearch: () -> Unit,
    onPublish: () -> Unit,
    onNotifications: () -> Unit,
    onAdmin: () -> Unit,
    onProfile: () -> Unit
) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) makes the brand take all the width the buttons leave, and maxLines 1 keeps it
        // on one line. Ghost mode only adds the emoji to the brand.
        Text(if (ghostMode) "Sin/Filtro 👻" else "Sin/Filtro", color = fg, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
        IconButton(onClick = onToggleTheme) {
            // The icon shows the mode a tap switches to: a sun in dark mode, a moon otherwise. The
            // description stays "Modo oscuro" in both cases.
            Icon(if (darkMode) Icons.Filled.LightMode else Icons.Filled.DarkMode, "Modo oscuro", tint = fg)
        }
        IconButton(onClick = onSearch) { Icon(Icons.Filled.Search, "Buscar", tint = fg) }
        IconButton(onClick = onPublish) { Icon(Icons.Filled.AddCircle, "Publicar", tint = fg) }
        IconButton(onClick = onNotifications) { Icon(Icons.Filled.Notifications, "Notificaciones", tint = fg) }
        // Either flag is enough to show the admin button; users with neither get no button and no
        // space reserved for one.
        if (user.is_admin || user.is_superadmin) {
            IconButton(onClick = onAdmin) { Icon(Icons.Filled.AdminPanelSettings, "Panel", tint = fg) }
        }
        // clip comes before background, so the red fills only the 34dp circle. The merged
        // semantics give accessibility services the single description "Mi perfil" for the circle,
        // including the letter inside it.
        Box(
            Modifier.padding(start = 4.dp).size(34.dp).clip(CircleShape).background(Red).clickable(onClick = onProfile)
                .semantics(mergeDescendants = true) { contentDescription = "Mi perfil" },
            contentAlignment = Alignment.Center
        ) {
            // take(1) on an empty name gives an empty string, so the circle is then drawn with no
            // letter; otherwise the first character is shown in upper case.
            Text(user.nombre.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
