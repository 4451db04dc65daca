/*
 * Edits the signed-in profile in its plain form: name, state and bio. Saving hands the updated
 * user to onSaved (which shows it at once and sends it to the server); the screen also leads to the
 * app-lock settings and logs out.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.sinfiltro.nativeapp.data.UserDto

@Composable
internal fun NativeEditProfileScreen(
    user: UserDto,
    isDarkMode: Boolean,
    onBack: () -> Unit,
    onSaved: (UserDto) -> Unit,
    onOpenAppLockSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    var nombre by rememberSaveable(user.id) { mutableStateOf(user.nombre) }
    var estado by rememberSaveable(user.id) { mutableStateOf(user.estado) }
    var bio by rememberSaveable(user.id) { mutableStateOf(user.bio) }
    NativeScreenScaffold(title = "Editar perfil", onBack = onBack) {
        OutlinedTextField(nombre, { nombre = it }, label = { Text("Nombre") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(estado, { estado = it }, label = { Text("Estado") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(bio, { bio = it }, label = { Text("Biografía") }, modifier = Modifier.fillMaxWidth())
        Button(
            onClick = { onSaved(user.copy(nombre = nombre, estado = estado, bio = bio)) },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
        ) { Text("Guardar") }
        TextButton(onClick = onOpenAppLockSettings) { Text("Bloqueo de la APK") }
        TextButton(onClick = onLogout) { Text("Cerrar sesión", color = Red) }
    }
}
