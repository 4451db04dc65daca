/*
 * Exposes a JavaScript-callable method that reports true only for "dark", in any case; null or any
 * other name gives false.
 */
package app.sinfiltro.nativeapp

import android.webkit.JavascriptInterface

internal class NativeThemeBridge(private val onThemeChanged: (Boolean) -> Unit) {
    @JavascriptInterface fun onThemeChanged(theme: String?) { onThemeChanged(theme.equals("dark", ignoreCase = true)) } // Bridge JS para cambio de tema
}
