/*
 * The launcher activity and the target of notification taps. It owns every state holder the app
 * shell reads (signed-in user, feed, current page and its back stack, theme flags, viewer and
 * profile state), the theme and navigation preferences and the theme colours, and hands them to
 * SinFiltroAppContent. A cached user opens straight into the pages with the cached feed, which is
 * then refreshed; without one the login form shows. It registers the push token of whoever is
 * signed in. Every page change pushes the page being left
 * onto the back stack, unless goBackNativePage asked to skip that push; going home to the feed
 * starts a fresh history.
 */
package app.sinfiltro.nativeapp

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.UserDto
import app.sinfiltro.nativeapp.ui.theme.SinFiltroSisterTheme
import app.sinfiltro.nativeapp.ui.theme.resolveSisterTokens

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The app lock follows this activity leaving the screen and coming back.
        NativeAppLockRuntime.watch(this)
        val themePreferences = getSharedPreferences(THEME_PREFS, MODE_PRIVATE)
        val navigationPreferences = getSharedPreferences(NAVIGATION_PREFS, MODE_PRIVATE)
        val systemDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        setContent {
            val scope = rememberCoroutineScope()
            // A saved choice wins over the system setting; null means none was made yet.
            val darkModeOverride = remember {
                mutableStateOf(if (themePreferences.contains(KEY_DARK)) themePreferences.getBoolean(KEY_DARK, false) else null)
            }
            val darkMode = remember { mutableStateOf(darkModeOverride.value ?: systemDark) }
            val ghostMode = remember { mutableStateOf(themePreferences.getBoolean(KEY_GHOST, false)) }
            val user = remember { mutableStateOf<UserDto?>(ApiClient.cachedUser()) }
            val posts = remember { mutableStateOf<List<PostDto>>(emptyList()) }
            val nativePage = remember { mutableStateOf<String?>(null) }
            val nativePageBackStack = remember { mutableStateListOf<String>() }
            val suppressNextNativePagePush = remember { mutableStateOf(false) }
            val error = remember { mutableStateOf<String?>("") }
            val feedRequestInFlight = remember { mutableStateOf(false) }
            val feedLoading = remember { mutableStateOf(false) }

            LaunchedEffect(Unit) {
                // The page being left goes onto the stack; back (goBackNativePage) suppresses that
                // push once, and the feed (null) is the root, so reaching it clears the stack.
                var previous = nativePage.value
                snapshotFlow { nativePage.value }.collect { page ->
                    when {
                        page == null -> nativePageBackStack.clear()
                        suppressNextNativePagePush.value -> Unit
                        previous != null && previous != page -> nativePageBackStack.add(previous!!)
                    }
                    suppressNextNativePagePush.value = false
                    previous = page
                }
            }
            LaunchedEffect(Unit) {
                snapshotFlow { darkModeOverride.value }.collect { choice ->
                    if (choice != null) themePreferences.edit().putBoolean(KEY_DARK, choice).apply()
                }
            }
            LaunchedEffect(Unit) {
                // A signed-in cold start shows the cached feed at once and then asks for a fresh one.
                if (user.value != null) {
                    posts.value = loadCachedFeed(this@MainActivity).second
                    loadFeed(scope, feedRequestInFlight, posts, feedLoading, user, this@MainActivity, error)
                }
            }

            // Whoever signs in (or is signed in at start) registers this device's push token.
            LaunchedEffect(user.value?.id) {
                if (user.value != null) registerStoredFcmToken(this@MainActivity)
            }

            val tokens = resolveSisterTokens(darkMode.value, ghostMode.value)
            val density = LocalDensity.current
            SinFiltroSisterTheme(darkTheme = darkMode.value, ghostMode = ghostMode.value) {
                SinFiltroAppContent(
                    activity = this@MainActivity,
                    backGestureEdgePx = with(density) { 24.dp.toPx() },
                    backGestureThresholdPx = with(density) { 72.dp.toPx() },
                    background = tokens.screenBackground,
                    nativePage = nativePage,
                    nativePageBackStack = nativePageBackStack,
                    suppressNextNativePagePush = suppressNextNativePagePush,
                    user = user,
                    darkMode = darkMode,
                    ghostMode = ghostMode,
                    scope = scope,
                    context = this@MainActivity,
                    accountBlocked = remember { mutableStateOf(false) },
                    blockedReason = remember { mutableStateOf("") },
                    loading = remember { mutableStateOf(false) },
                    loginSuccessAnimation = remember { mutableStateOf(false) },
                    error = error,
                    feedRequestInFlight = feedRequestInFlight,
                    posts = posts,
                    feedLoading = feedLoading,
                    hostLifecycle = lifecycle,
                    themePreferences = themePreferences,
                    navigationPreferences = navigationPreferences,
                    card = tokens.surfaceCard,
                    foreground = tokens.textPrimary,
                    refreshPulse = remember { mutableLongStateOf(0L) },
                    darkModeOverride = darkModeOverride,
                    boomerangProfileUserId = remember { mutableIntStateOf(0) },
                    pendingViewerPost = remember { mutableStateOf(null) },
                    pendingViewerStartedAt = remember { mutableLongStateOf(0L) },
                    viewedProfile = remember { mutableStateOf(null) },
                    viewedProfileLoading = remember { mutableStateOf(false) },
                )
            }
        }
    }

    internal companion object {
        const val THEME_PREFS = "sf_theme"
        const val NAVIGATION_PREFS = "sf_navigation"
        const val KEY_DARK = "dark_mode"
        const val KEY_GHOST = "ghost_mode"
    }
}
