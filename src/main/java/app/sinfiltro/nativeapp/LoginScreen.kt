/*
 * The sign-in form: identifier (user name or e-mail), password and "remember me". A saved login
 * prefills both fields with "remember" ticked; the server's message, or a connection error, shows
 * under the fields. Pressing the button hands the three values to onLogin, which runs the login.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.ui.theme.resolveSisterTokens

/**
 * Takes no action of its own: the three fields live in local state, and nothing reaches the app
 * until the button passes their current values to onLogin.
 */
@Composable
internal fun LoginScreen(
    error: String?,
    dark: Boolean,
    initialCredentials: Pair<String, String>?,
    onLogin: (String, String, Boolean) -> Unit
) {
    // Only the dark flag is passed here, so this form's colours do not depend on any other theme
    // setting.
    val tokens = resolveSisterTokens(dark)
    // The key is initialCredentials, so a different saved pair resets all three fields and
    // discards typed text; with the same key they survive recomposition and configuration changes.
    var identifier by rememberSaveable(initialCredentials) { mutableStateOf(initialCredentials?.first.orEmpty()) }
    var password by rememberSaveable(initialCredentials) { mutableStateOf(initialCredentials?.second.orEmpty()) }
    // Ticked exactly when a saved pair was supplied; the user can still untick it before signing
    // in.
    var remember by rememberSaveable(initialCredentials) { mutableStateOf(initialCredentials != null) }
    Column(
        Modifier.fillMaxSize().background(tokens.screenBackground).padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Sin/Filtro", color = tokens.textPrimary, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Text("Inicia sesión para continuar", color = tokens.textMuted, fontSize = 14.sp)
        // No keyboard type is set, so a user name and an e-mail address are both accepted as plain
        // text.
        OutlinedTextField(
            value = identifier,
            onValueChange = { identifier = it },
            label = { Text("Usuario o correo") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Masked, with a password keyboard.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Contraseña") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        // The whole row is not clickable; only the checkbox toggles remember.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = remember, onCheckedChange = { remember = it })
            Text("Recordar mis datos", color = tokens.textPrimary, fontSize = 14.sp)
        }
        // A null or blank error draws nothing, so an empty message such as the initial "" leaves
        // no gap under the fields.
        if (!error.isNullOrBlank()) Text(error, color = Red, fontSize = 13.sp)
        // The values go out exactly as typed, with no trimming or empty check, and the button is
        // never disabled, so each tap calls onLogin again.
        Button(
            onClick = { onLogin(identifier, password, remember) },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(tokens.pillRadius),
            colors = ButtonDefaults.buttonColors(containerColor = tokens.accentRed, contentColor = tokens.onAccent)
        ) { Text("Iniciar sesión", fontWeight = FontWeight.Bold) }
    }
}
