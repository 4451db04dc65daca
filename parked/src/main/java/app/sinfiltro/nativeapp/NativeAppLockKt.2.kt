package app.sinfiltro.nativeapp

import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.sinfiltro.nativeapp.data.UserDto
import coil.compose.AsyncImage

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
    val enter = remember { Animatable(1f) }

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
