/*
 * Shows any route that has no native screen as the site's own web page inside a WebView: it loads
 * <origin>/<route> with the session cookies copied into the WebView's cookie store, so the page
 * opens signed in. NativeWebViewClient keeps same-site links inside and hands the chat pages back
 * to the native screens, NativeWebChromeClient answers file pickers and camera or microphone
 * requests through the launchers made here, and NativeThemeBridge lets the page switch the app's
 * dark mode. A bar above the page goes back and shows loading and load errors.
 */
package app.sinfiltro.nativeapp

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.SinFiltroOrigin
import app.sinfiltro.nativeapp.data.UserDto
import app.sinfiltro.nativeapp.ui.theme.resolveSisterTokens

@Composable
internal fun NativeWebPage(
    route: String,
    currentUser: UserDto?,
    isDarkMode: Boolean,
    isGhostMode: Boolean,
    onDarkModeToggle: (Boolean) -> Unit,
    onNavigate: (String) -> Unit,
    onBack: () -> Unit
) {
    val tokens = resolveSisterTokens(isDarkMode, isGhostMode)
    val url = SinFiltroOrigin.resolve(ApiClient.API_ORIGIN + route.trimStart('/'))
    val pageLoading = remember(route) { mutableStateOf(true) }
    val pageError = remember(route) { mutableStateOf("") }
    val latestDarkMode = rememberUpdatedState(isDarkMode)
    val latestDarkModeToggle = rememberUpdatedState(onDarkModeToggle)
    val fileCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val pendingWebPermission = remember { mutableStateOf<PermissionRequest?>(null) }
    // The picked file (or null when cancelled) answers the page's waiting file input.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        fileCallback.value?.onReceiveValue(uri?.let { arrayOf(it) })
        fileCallback.value = null
    }
    // The page gets camera or microphone only when Android granted every permission asked for.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        val request = pendingWebPermission.value ?: return@rememberLauncherForActivityResult
        pendingWebPermission.value = null
        if (granted.values.all { it }) request.grant(request.resources) else request.deny()
    }
    Column(Modifier.fillMaxSize().background(tokens.screenBackground)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = tokens.textPrimary) }
            Text(currentUser?.nombre.orEmpty(), color = tokens.textMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
            if (pageLoading.value) CircularProgressIndicator(Modifier.size(18.dp), color = Red, strokeWidth = 2.dp)
        }
        if (pageError.value.isNotBlank()) Text(pageError.value, color = Red, fontSize = 13.sp, modifier = Modifier.padding(12.dp))
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // The bridge is called on a WebView thread; the toggle runs on the UI thread,
                    // and only when the page's theme differs from the app's.
                    addJavascriptInterface(NativeThemeBridge { dark ->
                        post { if (dark != latestDarkMode.value) latestDarkModeToggle.value(dark) }
                    }, "SinFiltroNativeTheme")
                    webViewClient = NativeWebViewClient(url, onNavigate, context, pageLoading, pageError, route, latestDarkMode)
                    webChromeClient = NativeWebChromeClient(filePicker, fileCallback, context, permissionLauncher, pendingWebPermission)
                    val cookies = CookieManager.getInstance()
                    cookies.setAcceptCookie(true)
                    ApiClient.webViewCookies().forEach { cookies.setCookie(url, it) }
                    loadUrl(url)
                }
            }
        )
    }
}
