/*
 * Keeps an embedded WebView on one site and mirrors its loading state into Compose state.
 * Same-host links to the two chat pages are handed to onNavigate, other same-host links load in
 * place, and links to other hosts go out through an ACTION_VIEW intent. Every page start sets
 * pageLoading and clears pageError. A finish, a main-frame error or a TLS error clears
 * pageLoading, and the two errors also fill pageError. After each finish, injected scripts push
 * the app's dark or light choice into the page and, when path is a chat route, restyle the page's
 * top bar.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * baseUrl is used only for its host, to tell in-app links from outside ones. path is fixed for the
 * whole life of this client and decides whether the chat header script runs, whatever URL actually
 * finished loading. latestDarkMode is read at each page finish, so a theme change reaches the page
 * on its next load.
 */
class NativeWebViewClient(
    private val baseUrl: String,
    private val onNavigate: (String) -> Unit,
    private val ctx: Context,
    private val pageLoading: MutableState<Boolean>,
    private val pageError: MutableState<String>,
    private val path: String,
    private val latestDarkMode: State<Boolean>
) : WebViewClient() {
    /**
     * Returning true stops the WebView from loading the request itself, and false lets it load.
     * Hosts are compared by exact string equality, so a subdomain of the base host is treated as
     * another host and opened outside.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        val baseHost = Uri.parse(baseUrl).host
        return if (uri.host == baseHost) {
            // Only the path is used, without query or fragment, and with leading slashes removed.
            // For example, '/app/chat/index.php?id=3' becomes 'app/chat/index.php'. It matches
            // through the endsWith test and is passed on as plain 'chat/index.php', so the query
            // is dropped.
            val route = uri.path.orEmpty().trimStart('/')
            when {
                // The slash in the suffix keeps a route such as 'xchat/index.php' from matching.
                // 'chatgrupales/index.php' never reaches this branch, because it neither equals
                // nor ends with '/chat/index.php'.
                route == "chat/index.php" || route.endsWith("/chat/index.php") -> {
                    onNavigate("chat/index.php")
                    true
                }
                route == "chatgrupales/index.php" || route.endsWith("/chatgrupales/index.php") -> {
                    onNavigate("chatgrupales/index.php")
                    true
                }
                else -> false
            }
        } else {
            // Links to other hosts open outside the app
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
            // true is returned even when no app can handle the intent; runCatching swallows that
            // failure, so the tap then does nothing and the WebView stays on its page.
            true
        }
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        pageLoading.value = true
        // Clearing the message on every start means an error from an earlier load disappears as
        // soon as the next load, such as a retry, begins.
        pageError.value = ""
    }

    override fun onPageFinished(view: WebView, url: String?) {
        pageLoading.value = false
        // Writes cookies held in memory to persistent storage, so a session set by this page
        // survives the process ending.
        CookieManager.getInstance().flush()
        // Read at finish time, so the State's current value is used. Only 'dark' or 'light' is
        // ever spliced into the script, which keeps the quoted JS literal below well formed.
        val preferredTheme = if (latestDarkMode.value) "dark" else "light"
        // Forces the app's theme into the page through both the localStorage key and the
        // data-theme attribute. A style element then adds dark overrides for buttons and header
        // bars, but only while the theme resolves to dark. Both paint and syncTheme resolve the
        // theme as data-theme, then storage, then the app preference. They rerun when data-theme
        // changes or another document changes storage. The window flags stop repeated finishes on
        // one document from stacking observers. Errors are swallowed, so a page without
        // document.head simply stays unstyled.
        view.evaluateJavascript(
            """
            (function(){
                try {
                    var preferred = '$preferredTheme';
                    localStorage.setItem('sinfiltro_tema_global', preferred);
                    document.documentElement.setAttribute('data-theme', preferred);
                    (function applyNativeDarkSurfaces(){
                        var id = 'sf-native-dark-surfaces';
                        var style = document.getElementById(id);
                        if (!style) {
                            style = document.createElement('style');
                            style.id = id;
                            document.head.appendChild(style);
                        }
                        function paint(){
                            var theme = document.documentElement.getAttribute('data-theme') ||
                                localStorage.getItem('sinfiltro_tema_global') || preferred;
                            var dark = String(theme).toLowerCase() === 'dark';
                            if (!dark) { style.textContent = ''; return; }
                            style.textContent =
                                'button, .btn, input[type=button], input[type=submit], input[type=reset], [role=button], .button, .action-button{' +
                                    'background-color:#222222!important;color:#ffffff!important;' +
                                '}' +
                                'button *, .btn *, [role=button] *, .button *, .action-button *{' +
                                    'color:#ffffff!important;fill:#ffffff!important;stroke:#ffffff!important;' +
                                '}' +
                                'button svg, .btn svg, [role=button] svg{' +
                                    'color:#ffffff!important;fill:currentColor!important;' +
                                '}' +
                                '#topbar, header, .topbar, .site-header, .app-header, .navbar{' +
                                    'background-color:#222222!important;color:#ffffff!important;' +
                                '}' +
                                '#topbar *, header *, .topbar *, .site-header *, .app-header *, .navbar *{' +
                                    'color:#ffffff!important;' +
                                '}' +
                                '#topbar svg, header svg, .topbar svg, .site-header svg, .app-header svg, .navbar svg{' +
                                    'fill:currentColor!important;stroke:currentColor!important;' +
                                '}';
                        }
                        paint();
                        if (!window.__sfNativeDarkSurfacesObserver) {
                            window.__sfNativeDarkSurfacesObserver = new MutationObserver(paint);
                            window.__sfNativeDarkSurfacesObserver.observe(document.documentElement, {
                                attributes:true, attributeFilter:['data-theme']
                            });
                            window.addEventListener('storage', paint);
                        }
                    })();
                    if (window.SinFiltroNativeTheme) {
                        window.SinFiltroNativeTheme.onThemeChanged(preferred);
                    }
                    function syncTheme(){
                        try {
                            var theme = document.documentElement.getAttribute('data-theme') ||
                                localStorage.getItem('sinfiltro_tema_global') || preferred;
                            if (window.SinFiltroNativeTheme) {
                                window.SinFiltroNativeTheme.onThemeChanged(theme);
                            }
                        } catch(e) {}
                    }
                    if (!window.__sfNativeThemeObserver) {
                        window.__sfNativeThemeObserver = new MutationObserver(syncTheme);
                        window.__sfNativeThemeObserver.observe(document.documentElement, {
                            attributes:true, attributeFilter:['data-theme']
                        });
                        window.addEventListener('storage', syncTheme);
                    }
                } catch(e) {}
            })();
            """.trimIndent(),
            null
        )
        // The check uses path, not the finished URL, so this runs for every page loaded while the
        // client was built for a chat route. The sheet restyles a '#topbar' with class
        // sf-unified-topbar and reruns on theme changes like the script above, but it falls back
        // to 'light' rather than the app preference. Its last rule repeats the same selector with
        // !important and comes later, so display:none overrides the earlier display:flex.
        if (path == nativeChatRoute || path == nativeGroupsRoute) {
            // Chat pages: restyle and hide the web top bar
            view.evaluateJavascript(
                """
                (function(){
                    try {
                        var styleId = 'sf-native-profile-header-style';
                        var style = document.getElementById(styleId);
                        if (!style) {
                            style = document.createElement('style');
                            style.id = styleId;
                            document.head.appendChild(style);
                        }
                        function applyHeaderTheme() {
                            var theme = document.documentElement.getAttribute('data-theme') ||
                                localStorage.getItem('sinfiltro_tema_global') || 'light';
                            var dark = String(theme).toLowerCase() === 'dark';
                            var glass = dark ? 'rgba(28,28,30,.78)' : 'rgba(255,255,255,.72)';
                            var foreground = dark ? '#f5f5f5' : '#171717';
                            var shadow = dark ? '0 8px 24px rgba(0,0,0,.28)' : '0 8px 24px rgba(0,0,0,.10)';
                            style.textContent =
                                '#topbar.sf-unified-topbar.topbar{' +
                                    'position:fixed!important;top:0!important;left:16px!important;right:16px!important;' +
                                    'width:auto!important;max-width:none!important;box-sizing:border-box!important;' +
                                    'height:calc(62px + env(safe-area-inset-top))!important;' +
                                    'padding:env(safe-area-inset-top) 16px 0!important;margin:0!important;' +
                                    'display:flex!important;align-items:center!important;justify-content:space-between!important;' +
                                    'background:' + glass + '!important;color:' + foreground + '!important;' +
                                    'backdrop-filter:blur(16px) saturate(145%)!important;' +
                                    '-webkit-backdrop-filter:blur(16px) saturate(145%)!important;' +
                                    'border:0!important;border-radius:0 0 34px 34px!important;' +
                                    'box-shadow:' + shadow + '!important;z-index:4000!important;overflow:visible!important;' +
                                    'transition:background .22s ease,box-shadow .22s ease!important;' +
                                '}' +
                                '#topbar.sf-unified-topbar.topbar:after{' +
                                    'content:""!important;position:absolute!important;left:18px!important;right:18px!important;' +
                                    'bottom:0!important;height:1px!important;background:' + foreground + '!important;opacity:.08!important;' +
                                '}' +
                                '#topbar.sf-unified-topbar .brand-area,' +
                                '#topbar.sf-unified-topbar .brand-area a,' +
                                '#topbar.sf-unified-topbar .sf-chat-heading-inline,' +
                                '#topbar.sf-unified-topbar .sf-chat-heading-copy{' +
                                    'color:' + foreground + '!important;' +
                                '}' +
                                '#topbar.sf-unified-topbar .top-actions{' +
                                    'display:flex!important;align-items:center!important;gap:3px!important;height:38px!important;' +
                                    'flex:0 0 auto!important;' +
                                '}' +
                                '#topbar.sf-unified-topbar .top-icon,' +
                                '#topbar.sf-unified-topbar .publish-button,' +
                                '#topbar.sf-unified-topbar .user-shape{' +
                                    'width:34px!important;height:34px!important;min-width:34px!important;' +
                                    'flex:0 0 34px!important;display:flex!important;align-items:center!important;' +
                                    'justify-content:center!important;border-radius:50%!important;' +
                                    'color:' + foreground + '!important;background:transparent!important;' +
                                    'box-shadow:none!important;' +
                                '}' +
                                '#topbar.sf-unified-topbar .top-icon svg{' +
                                    'width:19px!important;height:19px!important;' +
                                '}' +
                                '#topbar.sf-unified-topbar .user-avatar{' +
                                    'width:34px!important;height:34px!important;border-radius:50%!important;overflow:hidden!important;' +
                                    '}' +
                                '#topbar.sf-unified-topbar .user-avatar img,' +
                                '#topbar.sf-unified-topbar .user-avatar video{' +
                                    'width:100%!important;height:100%!important;object-fit:cover!important;border-radius:50%!important;' +
                                '}' +
                                '#topbar.sf-unified-topbar .notification-badge{' +
                                    'border-color:' + (dark ? '#252529' : '#ffffff') + '!important;' +
                                '}' +
                                '@media(max-width:380px){' +
                                    '#topbar.sf-unified-topbar.topbar{left:10px!important;right:10px!important;padding-left:12px!important;padding-right:12px!important;}' +
                                    '#topbar.sf-unified-topbar .top-actions{gap:1px!important;}' +
                                    '#topbar.sf-unified-topbar .top-icon,' +
                                    '#topbar.sf-unified-topbar .publish-button,' +
                                    '#topbar.sf-unified-topbar .user-shape{width:31px!important;height:31px!important;min-width:31px!important;flex-basis:31px!important;}' +
                                    '#topbar.sf-unified-topbar .user-avatar{width:31px!important;height:31px!important;}' +
                                '}' +
                                '#topbar.sf-unified-topbar.topbar{display:none!important;visibility:hidden!important;pointer-events:none!important;}';
                        }
                        applyHeaderTheme();
                        if (!window.__sfNativeProfileHeaderObserver) {
                            window.__sfNativeProfileHeaderObserver = new MutationObserver(applyHeaderTheme);
                            window.__sfNativeProfileHeaderObserver.observe(document.documentElement, {
                                attributes:true, attributeFilter:['data-theme']
                            });
                            window.addEventListener('storage', applyHeaderTheme);
                        }
                    } catch(e) {}
                })();
                """.trimIndent(),
                null
            )
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // Subresource failures such as images, scripts or frames are ignored. Only a failure of
        // the top-level document ends loading and shows a message, using the WebView's description
        // when it has one and otherwise the fixed fallback text.
        if (request.isForMainFrame) {
            pageLoading.value = false
            pageError.value = error.description?.toString() ?: "No se pudo cargar la página."
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // cancel() aborts the load rather than proceeding past the certificate problem. Every TLS
        // error, whatever its type, therefore ends in the same fixed message.
        handler.cancel()
        pageLoading.value = false
        pageError.value = "No se pudo verificar la conexión segura."
    }
}

/**
 * Compared with path in onPageFinished. shouldOverrideUrlLoading uses the same text as literals,
 * so changing a route means changing both places.
 */
private const val nativeChatRoute = "chat/index.php"
private const val nativeGroupsRoute = "chatgrupales/index.php"
