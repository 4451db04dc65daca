/*
 * Renders the app-lock settings screen as one composable that keeps all form state in remembered
 * Compose state. On entry, a LaunchedEffect keyed by the user's id fetches the lock status from
 * the API, fills the enabled flag and mode from it, and passes them to
 * NativeAppLockRuntime.configure; until that finishes, only the header and a spinner show. Saving
 * trims both PIN fields, checks that they match, then calls AppLockManager.enablePin in a
 * coroutine; disabling sends the current PIN to AppLockManager.disablePin. One busy flag blocks
 * both buttons while either call runs, and msg with error drive a single status line.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.UserDto
import kotlinx.coroutines.launch
import org.json.JSONObject

// Settings screen for the app lock: loads the saved lock configuration and
// lets the user set, change or disable the PIN and pick when the lock applies.
@Composable
fun NativeAppLockSettingsScreen(user: UserDto, darkMode: Boolean, onBack: () -> Unit) {
    // Captured once so the coroutines launched from the button clicks can hand it to
    // AppLockManager, and the status load can hand it to NativeAppLockRuntime.
    val context = LocalContext.current
    // Coroutines launched here are tied to this composition, so a save or disable still running is
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    val bg = if (darkMode) Color(0xFF222222) else Color.White
    val card = if (darkMode) Color(0xFF2B2B2B) else Color(0xFFF7F7F7)
    val fg = if (darkMode) Color.White else Color(0xFF171717)
    val sub = if (darkMode) Color(0xFFB8B8B8) else Color(0xFF707070)
    var enabled by remember { mutableStateOf(false) }
    // Holds one of the three keys offered by the radio list below; "regresar" is also the fallback
    // when the status response lacks "modo".
    var mode by remember { mutableStateOf("regresar") }
    var pin by remember { mutableStateOf("") }
    var repeatPin by remember { mutableStateOf("") }
    // Holds only the PIN typed to turn the lock off; it is kept apart from the two new-PIN fields.
    var current by remember { mutableStateOf("") }
    // Starts true so the first frames show a spinner instead of a form filled with defaults that
    // could be saved before the real status arrives.
    var loading by remember { mutableStateOf(true) }
    // Shared by both buttons, so neither can start while a save or disable is running.
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }

    // Keyed on user.id: recompositions for the same user do not refetch, but a different user
    // restarts the load.
    LaunchedEffect(user.id) {
        loading = true
        // The network call and the JSON parse sit in one block, so a failed request and a
        // malformed body both end in onFailure.
        runCatching {
            JSONObject(ApiClient.api.appLockStatus().string())
        }.onSuccess { json ->
            enabled = json.optBoolean("enabled", false)
            mode = json.optString("modo", "regresar")
            // The runtime is configured only on success; after a failure it is not told anything
            // and the form keeps its defaults.
            NativeAppLockRuntime.configure(context, user.id, enabled, mode)
        }.onFailure {
            // The form still appears after this error, showing the lock as off with the default
            // mode.
            msg = "No se pudo consultar la configuración. Comprueba tu conexión."
            error = true
        }
        // Reached on both paths, so the spinner never stays up after the request ends.
        loading = false
    }

    Column(Modifier.fillMaxSize().background(bg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Volver", tint = fg) }
            Text("Configuración de la APK", color = fg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = fg)
            }
            // Ends the outer Column's content early, so only the header row and spinner render
            // while loading.
            return@Column
        }

        // One colour set shared by all three text fields.
        val fieldColors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = fg,
            unfocusedTextColor = fg,
            focusedBorderColor = fg,
            unfocusedBorderColor = sub.copy(alpha = 0.45f),
            focusedLabelColor = fg,
            unfocusedLabelColor = sub,
        )

        // imePadding adds bottom space while the soft keyboard is open, so the scrollable fields
        // can still be reached above it.
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp)
                .padding(bottom = 24.dp)
                .verticalScroll(rememberScrollState())
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(card)
                    .padding(17.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(44.dp).clip(CircleShape).background(if (darkMode) Color(0xFF383838) else Color.White),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Default.Security, null, Modifier.size(23.dp), tint = fg) }
                Column(Modifier.weight(1f).padding(start = 13.dp)) {
                    Text("Bloqueo de la APK", color = fg, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("Protege Sin/Filtro con un PIN o contraseña.", color = sub, fontSize = 12.sp)
                }
                // The badge tracks the local enabled flag, which changes after a successful save
                // or disable without a reload.
                if (enabled) Text("Activo", color = Color(0xFF168B54), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }

            if (enabled) {
                Text(
                    "El bloqueo está activado. Para cambiar el PIN, introduce uno nuevo y repítelo.",
                    color = sub,
                    fontSize = 13.sp,
                )
            }

            // take(64) caps input at 64 characters; pasting 70 characters keeps the first 64.
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it.take(64) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(if (enabled) "Nuevo PIN o contraseña" else "Escriba la contraseña") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                shape = RoundedCornerShape(17.dp),
                colors = fieldColors,
            )
            OutlinedTextField(
                value = repeatPin,
                onValueChange = { repeatPin = it.take(64) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Repita el PIN o contraseña") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                shape = RoundedCornerShape(17.dp),
                colors = fieldColors,
            )

            Text("Selector de tiempo de bloqueo", color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(card)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                // The key is what mode stores and what enablePin receives; the label is only
                // shown. Tapping the third row sets mode to "minuto".
                listOf(
                    "salir" to "Al salir de la APK",
                    "regresar" to "Al volver a la APK",
                    "minuto" to "Después de un minuto fuera de la APK",
                ).forEach { (key, label) ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { mode = key }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Selection is plain equality with mode, so if the server sent a value
                        // outside these three keys, no button is selected until the user picks
                        // one.
                        RadioButton(
                            selected = mode == key,
                            onClick = { mode = key },
                            colors = RadioButtonDefaults.colors(selectedColor = fg, unselectedColor = sub),
                        )
                        Text(label, color = fg, fontSize = 14.sp, modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }

            // A blank message hides the line; error picks red over green.
            if (msg.isNotBlank()) {
                Text(msg, color = if (error) Color(0xFFE05252) else Color(0xFF168B54), fontSize = 13.sp)
            }

            // Validation runs at once, before any coroutine starts. Both values are trimmed, so "
            // 1234" and "1234 " match, and "1234" is what gets saved.
            Button(
                onClick = {
                    val p = pin.trim()
                    val r = repeatPin.trim()
                    if (p.isEmpty() || r.isEmpty()) {
                        // Also shown when only one of the two fields is filled.
                        msg = "Escriba la contraseña."
                        error = true
                    } else if (p != r) {
                        msg = "Las contraseñas no coinciden."
                        error = true
                    } else {
                        // The mode sent is whatever radio is selected now. Picking a new mode
                        // alone saves nothing, because a matching new PIN must also be typed.
                        scope.launch {
                            busy = true
                            // The PIN goes to the server and the device; the lock turns on only
                            // once both keep it.
                            if (!AppLockManager(context, user).enablePin(p, mode)) {
                                // The typed PINs stay in the fields after a failure, so the user
                                // can retry without retyping.
                                msg = "No se pudo guardar el PIN."
                                error = true
                                busy = false
                                return@launch
                            }
                            // On success both PIN fields are cleared so the new PIN does not stay
                            // in screen state.
                            enabled = true
                            pin = ""
                            repeatPin = ""
                            msg = "Bloqueo guardado."
                            error = false
                            busy = false
                        }
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(17.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (darkMode) Color.White else Color(0xFF171717), contentColor = if (darkMode) Color(0xFF171717) else Color.White),
            ) {
                // The spinner replaces the lock icon while busy; the label below changes with it.
                if (busy) CircularProgressIndicator(Modifier.size(19.dp), strokeWidth = 2.dp)
                else Icon(Icons.Default.Lock, null, Modifier.size(18.dp))
                Spacer(Modifier.width(9.dp))
                // busy takes precedence, so an update in progress reads "Guardando..." even when
                // the lock is already on.
                Text(when { busy -> "Guardando..."; enabled -> "Actualizar bloqueo"; else -> "Activar bloqueo" }, fontWeight = FontWeight.Bold)
            }

            // The disable section is shown only while the lock is on, locally or as reported by
            // the status load.
            if (enabled) {
                OutlinedTextField(
                    value = current,
                    onValueChange = { current = it.take(64) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("PIN o contraseña actual") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    shape = RoundedCornerShape(17.dp),
                    colors = fieldColors,
                )
                TextButton(
                    onClick = {
                        if (current.isEmpty()) {
                            msg = "Escriba la contraseña."
                            error = true
                        } else {
                            scope.launch {
                                busy = true
                                // The server checks the current PIN before the lock turns off.
                                if (!AppLockManager(context, user).disablePin(current)) {
                                    // Any false result from disablePin, whatever its cause, shows
                                    // this wrong-PIN hint.
                                    msg = "No se pudo desactivar el PIN. Verifica tu PIN actual."
                                    error = true
                                    busy = false
                                    return@launch
                                }
                                // Only the current-PIN field is cleared; the selected mode and any
                                // text in the new-PIN fields stay as they were.
                                enabled = false
                                current = ""
                                msg = "Bloqueo desactivado."
                                error = false
                                busy = false
                            }
                        }
                    },
                    modifier = Modifier.align(Alignment.End),
                    enabled = !busy,
                ) { Text("Desactivar bloqueo") }
            }
        }
    }
}
