/*
 * Renders a settings screen where one user turns an app lock on or off, picks when it locks, and
 * sets or removes a PIN. On first composition for a user it reads the stored status from
 * AppLockManager. It then keeps the switch, lock mode, typed PINs and a status message in Compose
 * state. Saving and disabling each build a fresh AppLockManager inside a coroutine. Only on
 * success do they clear the typed PINs and set the switch; on failure the input stays and an error
 * message shows.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.sinfiltro.nativeapp.data.UserDto
import kotlinx.coroutines.launch

@Composable
fun NativeAppLockSettingsScreen(
  user: UserDto,
  onBack: () -> Unit,
) {
  val scope = rememberCoroutineScope()
  val context = LocalContext.current

  // Keyed on user.id, so enabled and mode reset when the user changes. The PIN fields below have
  // no key and keep their text across a user change and across configuration changes.
  var enabled by rememberSaveable(user.id) { mutableStateOf(false) }
  var mode by rememberSaveable(user.id) { mutableStateOf("always") }
  var pin by rememberSaveable { mutableStateOf("") }
  var repeatPin by rememberSaveable { mutableStateOf("") }
  var currentPin by rememberSaveable { mutableStateOf("") }

  // These use plain remember, so a configuration change resets loading to true. The effect below
  // then reloads status and overwrites enabled and mode.
  var loading by remember { mutableStateOf(true) }
  var saving by remember { mutableStateOf(false) }
  var message by remember { mutableStateOf("") }
  var failed by remember { mutableStateOf(false) }

  // Reruns once per user id and replaces any unsaved toggle or mode choice with the stored hasPin
  // and lockMode.
  LaunchedEffect(user.id) {
    loading = true
    val status = AppLockManager(context, user).status()
    enabled = status.hasPin
    // Whatever string the manager returns is kept as is. A value matching neither option string,
    // such as the initial "always", leaves both rows unselected.
    mode = status.lockMode
    loading = false
  }

  NativeScreenScaffold(
    title = "Bloqueo de app",
    onBack = onBack,
  ) {
    if (loading) {
      NativeLoadingPlaceholderContent()
    } else {
      Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Surface(
          shape = RoundedCornerShape(24.dp),
          color = MaterialTheme.colorScheme.surface,
          border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
          Column(
            modifier = Modifier.padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
          ) {
            NativePillActionRow(
              title = if (enabled) "Bloqueo activado" else "Bloqueo de app",
              subtitle = if (enabled)
                "Requerirás desbloquear la app con tu PIN o biometría al abrirla."
              else
                "Activa el bloqueo para proteger el acceso a las finanzas.",
              icon = {
                Icon(
                  imageVector = if (enabled) Icons.Outlined.Lock else Icons.Outlined.LockOpen,
                  contentDescription = null,
                  tint = MaterialTheme.colorScheme.primary,
                )
              },
              actionContent = {
                Switch(checked = enabled, onCheckedChange = { enabled = it })
              },
              onClick = { enabled = !enabled },
            )
            // The two mode rows only appear while the switch is on; choosing one only changes
            // local state until the PIN is saved.
            if (enabled) {
              NativePillSelectionRow(
                title = "Bloquear al salir",
                subtitle = "Pide el PIN o biometría al cerrar la app o al pasar a segundo plano.",
                selected = mode == "unlock_every_exit",
                onSelect = { mode = "unlock_every_exit" },
                tint = MaterialTheme.colorScheme.primary,
              )
              NativePillSelectionRow(
                title = "Bloquear por tiempo",
                subtitle = "Solicita PIN o biometría si la app estuvo cerrada al menos 1 min. Al volver en menos de 1 min, no pide inmediatamente.",
                selected = mode == "timeout_in_foreground",
                onSelect = { mode = "timeout_in_foreground" },
                tint = MaterialTheme.colorScheme.primary,
              )
            }
          }
        }

        // Shows the last outcome, and failed picks error styling for it. Both stay until the next
        // button press overwrites them.
        appLockMessageLine(message = message, isError = failed)

        // Turning the switch off hides both forms without calling disablePin. Storage is
        // untouched, so the next load sets enabled back to true if a PIN exists.
        if (enabled) {
          val enableClick: () -> Unit = enablePin@ {
            // Counts characters, not digits, so "ab12" passes and "123" fails.
            if (pin.length < 4) {
              message = "Usa al menos 4 caracteres."
              failed = true
              return@enablePin
            }
            // Checked after the length rule, so a short PIN reports the length error even when the
            // two entries differ.
            if (pin != repeatPin) {
              message = "Las contraseñas no coinciden."
              failed = true
              return@enablePin
            }
            // Validation runs synchronously; only storage work is launched. The scope belongs to
            // this composition, so leaving the screen cancels an unfinished save.
            scope.launch {
              saving = true
              // Stores the PIN together with the mode selected at the moment of the click.
              if (!AppLockManager(context, user).enablePin(pin, mode)) {
                saving = false
                message = "No se pudo guardar el PIN."
                failed = true
                return@launch
              }
              enabled = true
              // Typed PINs are cleared only after a successful save; on failure they stay for
              // another attempt.
              pin = ""
              repeatPin = ""
              saving = false
              message = "Bloqueo activado."
              failed = false
            }
          }

          val disablePinClick: () -> Unit = disablePin@ {
            // isBlank rejects an empty or spaces-only entry. Whether the PIN is correct is decided
            // by disablePin.
            if (currentPin.isBlank()) {
              message = "Escribe el PIN actual para desactivar el bloqueo."
              failed = true
              return@disablePin
            }
            scope.launch {
              saving = true
              if (!AppLockManager(context, user).disablePin(currentPin)) {
                saving = false
                message = "No se pudo desactivar el PIN. Verifica tu PIN actual."
                failed = true
                return@launch
              }
              // Setting enabled to false hides both forms and the mode rows in the next
              // composition.
              enabled = false
              currentPin = ""
              saving = false
              message = "Bloqueo desactivado."
              failed = false
            }
          }

          Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
              value = pin,
              onValueChange = { pin = it },
              label = { Text("PIN") },
              visualTransformation = PasswordVisualTransformation(),
              singleLine = true,
              modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
              value = repeatPin,
              onValueChange = { repeatPin = it },
              label = { Text("Repite el PIN") },
              visualTransformation = PasswordVisualTransformation(),
              singleLine = true,
              modifier = Modifier.fillMaxWidth(),
            )
            // Both buttons share saving, so either operation shows the loading state on both.
            NativeActionButton("Guardar PIN", onClick = enableClick, loading = saving)
          }

          Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
              value = currentPin,
              onValueChange = { currentPin = it },
              label = { Text("PIN actual") },
              visualTransformation = PasswordVisualTransformation(),
              singleLine = true,
              modifier = Modifier.fillMaxWidth(),
            )
            NativeActionButton("Desactivar desbloqueo", onClick = disablePinClick, loading = saving)
          }
        }
      }
    }
  }
}
