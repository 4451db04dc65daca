/*
 * Renders a settings screen where one user turns an app lock on or off, picks when it locks, and
 * sets or removes a PIN. On first composition for a user it reads the stored status from
 * AppLockManager. It then keeps the switch, lock mode, typed PINs and a status message in Compose
 * state. Saving and disabling each build a fresh AppLockManager inside a coroutine. Only on
 * success do they clear the typed PINs and set the switch; on failure the input stays and an error
 * message shows. The modes are the server's: salir, regresar and minuto.
 *
 * The same file holds the full-screen PIN overlay that NativeAppLockRuntime shows while the app is
 * locked, and its digit and check logic.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.UserDto
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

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
  var mode by rememberSaveable(user.id) { mutableStateOf("regresar") }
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
    // Whatever string the manager returns is kept as is. A value matching none of the option
    // strings leaves every row unselected.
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
      Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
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
                "Activa el bloqueo para proteger el acceso a Sin/Filtro.",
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
            // The mode rows only appear while the switch is on; choosing one only changes
            // local state until the PIN is saved.
            if (enabled) {
              NativePillSelectionRow(
                title = "Bloquear al salir",
                subtitle = "Pide el PIN o biometría al cerrar la app o al pasar a segundo plano.",
                selected = mode == "salir",
                onSelect = { mode = "salir" },
                tint = MaterialTheme.colorScheme.primary,
              )
              NativePillSelectionRow(
                title = "Bloquear al volver",
                subtitle = "Pide el PIN cada vez que vuelves a la app.",
                selected = mode == "regresar",
                onSelect = { mode = "regresar" },
                tint = MaterialTheme.colorScheme.primary,
              )
              NativePillSelectionRow(
                title = "Bloquear por tiempo",
                subtitle = "Solicita PIN o biometría si la app estuvo cerrada al menos 1 min. Al volver en menos de 1 min, no pide inmediatamente.",
                selected = mode == "minuto",
                onSelect = { mode = "minuto" },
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

// Lock overlay dialog: window setup, avatar and name header, PIN dots and keypad.
@Composable
fun NativeAppLockOverlay(
    user: UserDto?,
    darkMode: Boolean,
    onUnlocked: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lockUserId = user?.id ?: NativeAppLockRuntime.cachedUserId()

    val background = if (darkMode) Color(0xFF222222) else Color.White
    val keyBackground = if (darkMode) Color(0xFF303030) else Color(0xFFF1F1F1)
    val foreground = if (darkMode) Color.White else Color(0xFF171717)
    val muted = if (darkMode) Color(0xFFB8B8B8) else Color(0xFF777777)

    val pinState = remember { mutableStateOf("") }
    var pin by pinState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val checkingState = remember { mutableStateOf(false) }
    val checking by checkingState
    val leavingState = remember { mutableStateOf(false) }
    val leaving by leavingState
    val enter = remember { Animatable(0f) }

    LaunchedEffect(Unit) {
        enter.animateTo(1f, tween(210, easing = FastOutSlowInEasing))
    }

    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        val dialogView = LocalView.current
        val dialogWindow = (dialogView.parent as? DialogWindowProvider)?.window

        DisposableEffect(dialogWindow) {
            val window = dialogWindow
            val oldSystemUiVisibility = window?.decorView?.systemUiVisibility ?: 0
            val oldStatusColor = window?.statusBarColor ?: 0
            val oldNavigationColor = window?.navigationBarColor ?: 0

            if (window != null) {
                window.setBackgroundDrawable(ColorDrawable(background.toArgb()))
                window.setDimAmount(0f)
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                )

                WindowCompat.setDecorFitsSystemWindows(window, false)
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

                val layoutParams = window.attributes
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
                layoutParams.gravity = Gravity.TOP or Gravity.START
                window.attributes = layoutParams
                window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                )
                window.decorView.setPadding(0, 0, 0, 0)

                val insetsController = WindowInsetsControllerCompat(window, window.decorView)
                insetsController.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                val hideBarsFlags =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = hideBarsFlags

                // Re-hide the system bars whenever they become visible again.
                @Suppress("DEPRECATION")
                window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                    val statusVisible = (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
                    val navigationVisible = (visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
                    if (statusVisible || navigationVisible) {
                        window.decorView.post {
                            insetsController.hide(WindowInsetsCompat.Type.systemBars())
                            @Suppress("DEPRECATION")
                            window.decorView.systemUiVisibility = hideBarsFlags
                        }
                    }
                }
                insetsController.hide(WindowInsetsCompat.Type.systemBars())
                window.decorView.post {
                    insetsController.hide(WindowInsetsCompat.Type.systemBars())
                }
            }

            onDispose {
                if (window != null) {
                    @Suppress("DEPRECATION")
                    window.decorView.systemUiVisibility = oldSystemUiVisibility
                    @Suppress("DEPRECATION")
                    window.statusBarColor = oldStatusColor
                    @Suppress("DEPRECATION")
                    window.navigationBarColor = oldNavigationColor
                }
            }
        }

        BackHandler(enabled = true) {
            // Ignore Back while the lock is active.
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(background)
                .graphicsLayer {
                    alpha = enter.value
                    val scale = 0.94f + (0.06f * enter.value)
                    scaleX = scale
                    scaleY = scale
                },
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp, vertical = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                val cleanAvatar = user?.avatar_url?.takeIf { it.isNotBlank() }
                    ?: user?.foto_perfil?.takeIf { it.isNotBlank() }
                Box(
                    modifier = Modifier
                        .size(88.dp)
                        .clip(CircleShape)
                        .background(if (darkMode) Color(0xFF383838) else Color(0xFFEAEAEA)),
                    contentAlignment = Alignment.Center
                ) {
                    if (cleanAvatar != null &&
                        cleanAvatar.substringBefore('?').endsWith(".sin", ignoreCase = true)
                    ) {
                        // .sin avatars are shown through SinfGenericMedia instead of Coil.
                        SinfGenericMedia(
                            cleanAvatar,
                            "avatar",
                            Modifier
                                .fillMaxSize()
                                .clip(CircleShape),
                            true
                        )
                    } else if (cleanAvatar != null) {
                        val loader = rememberAuthenticatedImageLoader()
                        AsyncImage(
                            model = if (cleanAvatar.startsWith("http", ignoreCase = true)) {
                                cleanAvatar
                            } else {
                                "https://app.example/".trimEnd('/') + "/" + cleanAvatar.trimStart('/')
                            },
                            contentDescription = "Foto de perfil",
                            imageLoader = loader,
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Text(
                            user?.nombre?.firstOrNull()?.uppercaseChar()?.toString() ?: "",
                            color = foreground,
                            fontSize = 36.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                Text(
                    user?.nombre?.ifBlank { user.usuario } ?: "Sin/Filtro",
                    color = foreground,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                Text(
                    "Introduce tu PIN",
                    color = muted,
                    fontSize = 13.sp
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(vertical = 3.dp)
                ) {
                    repeat(6) { index ->
                        Box(
                            modifier = Modifier
                                .size(9.dp)
                                .clip(CircleShape)
                                .background(if (index < pin.length) foreground else muted.copy(alpha = 0.32f))
                        )
                    }
                }

                if (message.isNotBlank()) {
                    Text(message, color = Color(0xFFE05252), fontSize = 12.sp, maxLines = 2)
                }

                val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "back", "0", "check")
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    keys.chunked(3).forEach { rowKeys ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(22.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            rowKeys.forEach { key ->
                                val interaction = remember { MutableInteractionSource() }
                                Box(
                                    modifier = Modifier
                                        .size(62.dp)
                                        .clip(CircleShape)
                                        .background(if (key == "check") foreground else keyBackground)
                                        .clickable(
                                            interactionSource = interaction,
                                            indication = null,
                                            enabled = !checking && !leaving,
                                            onClick = {
                                                when (key) {
                                                    "back" -> {
                                                        if (pin.isNotEmpty()) pin = pin.dropLast(1)
                                                        message = ""
                                                    }
                                                    "check" -> {
                                                        NativeAppLockOverlayVerifyPin(
                                                            scope,
                                                            checkingState,
                                                            leavingState,
                                                            pinState,
                                                            messageState,
                                                            lockUserId,
                                                            enter,
                                                            onUnlocked,
                                                            context
                                                        )
                                                    }
                                                    else -> {
                                                        NativeAppLockOverlayAddDigit(
                                                            checkingState,
                                                            leavingState,
                                                            pinState,
                                                            messageState,
                                                            key
                                                        )
                                                    }
                                                }
                                            }
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    when (key) {
                                        "back" -> Icon(
                                            Icons.Default.Backspace,
                                            contentDescription = "Borrar último dígito",
                                            tint = foreground,
                                            modifier = Modifier.size(22.dp)
                                        )
                                        "check" -> {
                                            if (checking) {
                                                CircularProgressIndicator(
                                                    strokeWidth = 2.dp,
                                                    modifier = Modifier.size(21.dp),
                                                    color = if (darkMode) background else Color.White
                                                )
                                            } else {
                                                Icon(
                                                    Icons.Default.Check,
                                                    contentDescription = "Desbloquear",
                                                    tint = if (darkMode) background else Color.White,
                                                    modifier = Modifier.size(24.dp)
                                                )
                                            }
                                        }
                                        else -> Text(
                                            key,
                                            color = foreground,
                                            fontSize = 23.sp,
                                            fontWeight = FontWeight.Medium
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Shows a PIN lock screen, checks the entered PIN on the device and then with the server, and
 * fades out before calling onUnlocked. The remembered state (pin, message, isChecking, isLeaving)
 * is shared by addDigit and verify, and both ignore input while a check runs or the exit animation
 * plays. The entrance animation runs once on first composition, and the same Animatable is
 * reversed on unlock.
 */
// Appends one digit, stops at 12 characters, and clears any shown error.
internal fun NativeAppLockOverlayAddDigit(
    checkingState: MutableState<Boolean>,
    leavingState: MutableState<Boolean>,
    pinState: MutableState<String>,
    messageState: MutableState<String>,
    digit: String
) {
    val isChecking by checkingState
    val isLeaving by leavingState
    var pin by pinState
    var message by messageState
    if (isChecking || isLeaving) return
    if (pin.length >= 12) return
    pin += digit
    message = ""
}

// Checks the PIN against the locally stored credential first, then against the server.
internal fun NativeAppLockOverlayVerifyPin(
    scope: CoroutineScope,
    checkingState: MutableState<Boolean>,
    leavingState: MutableState<Boolean>,
    pinState: MutableState<String>,
    messageState: MutableState<String>,
    effectiveUserId: Int,
    entrance: Animatable<Float, AnimationVector1D>,
    onUnlocked: () -> Unit,
    appContext: Context
) {
    var isChecking by checkingState
    var isLeaving by leavingState
    var pin by pinState
    var message by messageState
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

        // A user id of zero or less skips the local check, and a null result means the device
        // gave no answer.
        val localResult = if (effectiveUserId > 0) {
            runCatching { AppLockLocalCredential.verify(appContext, effectiveUserId, enteredPin) }.getOrNull()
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
            // PIN is cleared and the lock lifted, which takes the overlay away, before the
            // callback runs.
            isLeaving = true
            entrance.animateTo(0f, tween(180, easing = FastOutSlowInEasing))
            delay(30)
            pin = ""
            NativeAppLockRuntime.unlock()
            onUnlocked()
            isChecking = false
        } else {
            isChecking = false
        }
    }
}
