/*
 * Shows the window's system bars again when this composable leaves the composition; nothing
 * happens when it enters. The effect is keyed on `window`, so passing a different window first
 * disposes the old effect and restores the bars on the previous window. A null window makes
 * disposal do nothing.
 */
package app.sinfiltro.nativeapp

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

@Composable
internal fun ShowSystemBarsOnDispose(window: Window?) {
    DisposableEffect(window) {
        onDispose {
            // Restore the system bars when the effect leaves the composition
            if (window != null) {
                window.decorView.setOnSystemUiVisibilityChangeListener(null)
                // Both the legacy fullscreen flag and the insets controller are reset, so the bars
                // reappear whichever mechanism hid them.
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                val insetsController = WindowInsetsControllerCompat(window, window.decorView)
                insetsController.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
}
