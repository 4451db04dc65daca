/*
 * Shows a PIN lock screen, checks the entered PIN on the device and then with the server, and
 * fades out before calling onUnlocked. The remembered state (pin, message, isChecking, isLeaving)
 * is shared by addDigit and verify, and both ignore input while a check runs or the exit animation
 * plays. The entrance animation runs once on first composition, and the same Animatable is
 * reversed on unlock.
 */
package app.sinfiltro.nativeapp

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.UserDto
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun NativeAppLockOverlay(
    user: UserDto?,
    darkMode: Boolean,
    onUnlocked: () -> Unit
) {
    var pin by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var isChecking by remember { mutableStateOf(false) }
    var isLeaving by remember { mutableStateOf(false) }
    val entrance = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val appContext = LocalContext.current
    // Before a user is loaded, the lock falls back to the user it was configured for.
    val effectiveUserId = user?.id ?: NativeAppLockRuntime.cachedUserId()

    LaunchedEffect(Unit) {
        entrance.animateTo(1f, tween(210, easing = FastOutSlowInEasing))
    }

    // Appends one digit, stops at 12 characters, and clears any shown error.
    fun addDigit(digit: String) {
        if (isChecking || isLeaving) return
        if (pin.length >= 12) return
        pin += digit
        message = ""
    }

    // Checks the PIN against the locally stored credential first, then against the server.
    fun verify() {
        if (isChecking || isLeaving) return
        if (pin.length < 4) {
            message = "Introduce al menos 4 dígitos."
            return
        }

        scope.launch {
            isChecking = true
            message = ""

            // The PIN is copied once, so the local check and the server check both use the same
            // value.
            val enteredPin = pin
            val context = appContext

            // A user id of zero or less skips the local check, and a null result means the device
            // gave no answer.
            val localResult = if (effectiveUserId > 0) {
                runCatching { AppLockLocalCredential.verify(context, effectiveUserId, enteredPin) }.getOrNull()
            } else {
                null
            }

            // Only an explicit true from the local store unlocks; false or null falls through to
            // the server.
            var isUnlocked = localResult == true

            if (!isUnlocked) {
                // A network or JSON failure gives null; a reply with "ok" false gives false and
                // shows its message, or "PIN incorrecto." if there is none.
                val serverUnlocked = runCatching {
                    val raw = ApiClient.api.verifyAppLock(pin = enteredPin).string()
                    JSONObject(raw)
                }.mapCatching { json ->
                    if (json.optBoolean("ok")) true else {
                        message = json.optString("message", "PIN incorrecto.")
                        false
                    }
                }.getOrNull()

                if (serverUnlocked != null) {
                    isUnlocked = serverUnlocked
                } else {
                    // With the server unreachable, a local false is reported as a wrong PIN;
                    // otherwise the user is asked to connect.
                    message = if (localResult == false) "PIN incorrecto." else "No se pudo validar. Conéctate a internet e inténtalo otra vez."
                    isChecking = false
                    return@launch
                }
            }

            if (isUnlocked) {
                // isLeaving blocks input during the 180 ms fade and the 30 ms pause, and then the
                // PIN is cleared before the callback runs.
                NativeAppLockRuntime.unlock()
                isLeaving = true
                entrance.animateTo(0f, tween(180, easing = FastOutSlowInEasing))
                delay(30)
                pin = ""
                onUnlocked()
                isChecking = false
            } else {
                isChecking = false
            }
        }
    }
}
