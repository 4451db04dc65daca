/*
 * Shown instead of everything else once the server answers 403 for this account: the block
 * notice, the server's reason, and a button that closes the app.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.ui.theme.resolveSisterTokens

/**
 * The reason may be null or blank, and then only the icon, the title and the button show; dark
 * only picks the colour tokens, and onClose is run as it stands when the button is pressed.
 */
@Composable
internal fun BlockedAccountScreen(reason: String?, dark: Boolean, onClose: () -> Unit) {
    val tokens = resolveSisterTokens(dark)
    // CenterVertically inside spacedBy keeps the whole group in the middle of the screen with 16dp
    // gaps between the children that are actually shown.
    Column(
        Modifier.fillMaxSize().background(tokens.screenBackground).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon has no description because the title below says the same thing; its tint is the
        // fixed Red, not a theme token, so it stays the same in both themes.
        Icon(Icons.Filled.Block, contentDescription = null, tint = Red, modifier = Modifier.size(64.dp))
        Text("Cuenta bloqueada", color = tokens.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // A blank reason is skipped entirely, so no empty line or extra gap appears above the
        // button.
        if (!reason.isNullOrBlank()) Text(reason, color = tokens.textSecondary, fontSize = 15.sp, textAlign = TextAlign.Center)
        Button(
            onClick = onClose,
            colors = ButtonDefaults.buttonColors(containerColor = tokens.accentRed, contentColor = tokens.onAccent)
        ) { Text("Cerrar") }
    }
}
