/*
 * The full-screen welcome drawn over everything for the few seconds after a successful login,
 * while the signed-in pages compose underneath.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.ui.theme.resolveSisterTokens

/**
 * Holds no state and no timer; it draws the same content for as long as the caller keeps it
 * composed.
 */
@Composable
internal fun LoginSuccessSplash(dark: Boolean) {
    // Colours come from the dark flag alone.
    val tokens = resolveSisterTokens(dark)
    // The opaque full-size background is what hides the pages composing underneath.
    Column(
        Modifier.fillMaxSize().background(tokens.screenBackground),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The null contentDescription makes screen readers skip the icon, so only the two texts
        // are announced.
        Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = tokens.accentRed, modifier = Modifier.size(72.dp))
        Text("Sin/Filtro", color = tokens.textPrimary, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text("¡Bienvenido!", color = tokens.textMuted, fontSize = 16.sp)
    }
}
