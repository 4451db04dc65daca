/*
 * Top-level composable that sets up back navigation and then shows either the app-lock screen or
 * the page tree. While locked, it draws the lock overlay and a plain full-screen box instead of
 * the Surface, so no page content or swipe detection is active. When unlocked, a Surface in the
 * theme background watches for left-edge horizontal swipes and sends them through the activity's
 * back dispatcher. Every state holder is passed unchanged to SinFiltroAppPages, so the pages
 * mutate the same objects that this function reads.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.content.SharedPreferences

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.lifecycle.Lifecycle

import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.UserDto

import kotlinx.coroutines.CoroutineScope

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.sinfiltro.nativeapp.data.ApiClient
import kotlin.math.abs

@Composable
internal fun SinFiltroAppContent(
    activity: ComponentActivity,
    backGestureEdgePx: Float,
    backGestureThresholdPx: Float,
    background: Color,
    nativePage: MutableState<String?>,
    nativePageBackStack: SnapshotStateList<String>,
    suppressNextNativePagePush: MutableState<Boolean>,
    user: MutableState<UserDto?>,
    darkMode: MutableState<Boolean>,
    ghostMode: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    accountBlocked: MutableState<Boolean>,
    blockedReason: MutableState<String>,
    loading: MutableState<Boolean>,
    loginSuccessAnimation: MutableState<Boolean>,
    error: MutableState<String?>,
    feedRequestInFlight: MutableState<Boolean>,
    posts: MutableState<List<PostDto>>,
    feedLoading: MutableState<Boolean>,
    hostLifecycle: Lifecycle,
    themePreferences: SharedPreferences,
    navigationPreferences: SharedPreferences,
    card: Color,
    foreground: Color,
    refreshPulse: MutableLongState,
    darkModeOverride: MutableState<Boolean?>,
    boomerangProfileUserId: MutableIntState,
    pendingViewerPost: MutableState<PostDto?>,
    pendingViewerStartedAt: MutableLongState,
    viewedProfile: MutableState<UserDto?>,
    viewedProfileLoading: MutableState<Boolean>
) {
    // Back is intercepted only while a native page is open. With no page open, this callback is
    // disabled and back presses go to the activity's other handlers.
    BackHandler(enabled = nativePage.value != null) {
        goBackNativePage(nativePageBackStack, nativePage, suppressNextNativePagePush)
    }

    // Read once, so that both checks below use the same value within this composition.
    val appLockedNow = NativeAppLockRuntime.locked

    // Dark styling is used only when dark mode is on and ghost mode is off.
    if (appLockedNow) {
        NativeAppLockOverlay(
            user = user.value,
            darkMode = darkMode.value && !ghostMode.value,
            onUnlocked = {}
        )
    }

    if (appLockedNow) {
        // Applies the same dark-and-not-ghost rule as the overlay to choose the backdrop colour.
        val lockedBackground = if (darkMode.value && !ghostMode.value) Color(0xFF222222) else Color.White
        Box(Modifier.fillMaxSize().background(lockedBackground))
    } else Surface(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(nativePage.value, activity, backGestureEdgePx, backGestureThresholdPx) {
                // Swipe from the left edge goes back while a native page is open.
                var dragStartX = 0f
                // Accumulates signed horizontal deltas and is reset at each drag start, so a move
                // of 150 px to the right and then 60 px to the left nets 90 px.
                var dragDistance = 0f
                // The pointerInput keys restart this detector whenever the page or the thresholds
                // change. For example, with a 40 px edge and a 100 px threshold, a drag that
                // starts at x=20 and nets 120 px goes back, while one starting at x=60 does
                // nothing.
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        dragStartX = offset.x
                        dragDistance = 0f
                    },
                    onDragEnd = {
                        if (
                            nativePage.value != null &&
                            dragStartX <= backGestureEdgePx &&
                            dragDistance >= backGestureThresholdPx
                        ) {
                            // Routes through the dispatcher so that a swipe follows the same path
                            // as the system back button and reaches the BackHandler above.
                            activity.onBackPressedDispatcher.onBackPressed()
                        }
                    }
                ) { _, dragAmount ->
                    dragDistance += dragAmount
                }
            },
        color = background
    ) {
        // Passes the shared state objects along, so changes the pages make to posts, navigation or
        // theme show up here on recomposition.
        SinFiltroAppPages(
            activity = activity,
            backGestureEdgePx = backGestureEdgePx,
            backGestureThresholdPx = backGestureThresholdPx,
            scope = scope,
            context = context,
            accountBlocked = accountBlocked,
            blockedReason = blockedReason,
            darkMode = darkMode,
            loading = loading,
            loginSuccessAnimation = loginSuccessAnimation,
            user = user,
            error = error,
            feedRequestInFlight = feedRequestInFlight,
            posts = posts,
            feedLoading = feedLoading,
            nativePage = nativePage,
            hostLifecycle = hostLifecycle,
            themePreferences = themePreferences,
            ghostMode = ghostMode,
            navigationPreferences = navigationPreferences,
            card = card,
            foreground = foreground,
            refreshPulse = refreshPulse,
            darkModeOverride = darkModeOverride,
            boomerangProfileUserId = boomerangProfileUserId,
            nativePageBackStack = nativePageBackStack,
            suppressNextNativePagePush = suppressNextNativePagePush,
            pendingViewerPost = pendingViewerPost,
            pendingViewerStartedAt = pendingViewerStartedAt,
            viewedProfile = viewedProfile,
            viewedProfileLoading = viewedProfileLoading
        )()
    }
}

/*
 * Chooses and draws the app's root screen from state holders that the caller owns: a
 * blocked-account screen, a loading spinner, the login form, or the signed-in native pages. Every
 * page the user has opened stays composed. Only the current page is visible, on top, and marked
 * active through its own lifecycle owner. A post-viewer overlay and the login splash are drawn
 * above whichever branch is showing. Login, feed refresh, opening a post and opening a profile are
 * passed to top-level functions that run in the given scope and write back into the same holders.
 */
/**
 * The class keeps no state of its own apart from what composition remembers. Each constructor
 * argument is a holder or value shared with the caller, so anything written here is seen by every
 * other reader of that holder.
 */
private class SinFiltroAppPages(
    private val activity: ComponentActivity?,
    private val backGestureEdgePx: Float,
    private val backGestureThresholdPx: Float,
    private val scope: CoroutineScope,
    private val context: Context,
    private val accountBlocked: MutableState<Boolean>,
    private val blockedReason: MutableState<String>,
    private val darkMode: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val loginSuccessAnimation: MutableState<Boolean>,
    private val user: MutableState<UserDto?>,
    private val error: MutableState<String?>,
    private val feedRequestInFlight: MutableState<Boolean>,
    private val posts: MutableState<List<PostDto>>,
    private val feedLoading: MutableState<Boolean>,
    private val nativePage: MutableState<String?>,
    private val hostLifecycle: Lifecycle,
    private val themePreferences: SharedPreferences,
    private val ghostMode: MutableState<Boolean>,
    private val navigationPreferences: SharedPreferences,
    private val card: androidx.compose.ui.graphics.Color,
    private val foreground: androidx.compose.ui.graphics.Color,
    private val refreshPulse: MutableLongState,
    private val darkModeOverride: MutableState<Boolean?>,
    private val boomerangProfileUserId: MutableIntState,
    private val nativePageBackStack: SnapshotStateList<String>,
    private val suppressNextNativePagePush: MutableState<Boolean>,
    private val pendingViewerPost: MutableState<PostDto?>,
    private val pendingViewerStartedAt: MutableLongState,
    private val viewedProfile: MutableState<UserDto?>,
    private val viewedProfileLoading: MutableState<Boolean>
) {
    // Declared as a composable invoke operator, so an instance is called like a composable
    // function inside a composition.
    @Composable
    operator fun invoke() {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The order of the branches sets priority: a blocked account wins over everything,
            // then loading, then the login screen, and only a present user reaches the page stack.
            when {
                accountBlocked.value -> {
                    BlockedAccountScreen(
                        reason = blockedReason.value,
                        dark = darkMode.value,
                        onClose = { activity?.finishAffinity() }
                    )
                }
                // The spinner is skipped while the success animation runs. Loading then falls
                // through to the user check, so once the user is set the pages compose beneath the
                // splash drawn at the end.
                loading.value && !loginSuccessAnimation.value -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Red)
                    }
                }
                user.value == null -> {
                    // Saved credentials are read again on every recomposition of this branch and
                    // prefill the login form.
                    val savedLogin = ApiClient.savedLoginCredentials()
                    LoginScreen(
                        error = error.value,
                        dark = darkMode.value,
                        initialCredentials = savedLogin,
                        onLogin = { identifier, password, remember ->
                            launchLogin(
                                identifier = identifier,
                                password = password,
                                remember = remember
                            )
                        }
                    )
                }
                else -> {
                    // A single saveable state holder is shared by all cached pages, and
                    // NativePageContent receives each page's key alongside it.
                    val pageStateHolder = rememberSaveableStateHolder()
                    // The list starts with null, the feed's key, and entries are only ever added.
                    // For example, going from the feed to "profile" and back leaves [null,
                    // "profile"], with the profile hidden but still composed.
                    val cachedNativePages = remember {
                        mutableStateListOf<String?>().apply { add(null) }
                    }
                    // The list changes after composition, so a newly selected page is added here
                    // and the snapshot list change triggers another composition that builds it.
                    SideEffect {
                        if (nativePage.value !in cachedNativePages) {
                            cachedNativePages.add(nativePage.value)
                        }
                    }
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        cachedNativePages.forEach { keptPage ->
                            key(keptPage ?: "__native_feed__") {
                                val keepVisible = keptPage == nativePage.value
                                // Each page gets one lifecycle owner tied to the host lifecycle,
                                // remembered per page key.
                                val pageLifecycleOwner = remember(keptPage) {
                                    CachedNativePageLifecycleOwner(hostLifecycle)
                                }
                                // When a page leaves composition, its owner is disposed.
                                DisposableEffect(pageLifecycleOwner) {
                                    onDispose {
                                        pageLifecycleOwner.dispose()
                                    }
                                }
                                // This runs after every composition, so only the page matching
                                // nativePage is active and the hidden pages are switched off.
                                SideEffect {
                                    pageLifecycleOwner.setActive(keepVisible)
                                }
                                // Hidden pages are not removed. They are drawn at zero alpha and
                                // lower z-order, which keeps their composition and saved state.
                                Box(
                                    Modifier
                                        .fillMaxSize()
                                        .zIndex(if (keepVisible) 1f else 0f)
                                        .graphicsLayer { alpha = if (keepVisible) 1f else 0f }
                                        .pointerInput(keptPage, nativePage.value) {
                                            // Only the visible page installs the drag detector.
                                            // Because nativePage.value is one of the pointerInput
                                            // keys, the detector restarts whenever the current
                                            // page changes.
                                            if (keepVisible) {
                                                var dragX = 0f
                                                var dragY = 0f
                                                // dragY is reset but never accumulated, so the ratio
                                                // test passes whenever |dragX| exceeds 80 px. For
                                                // example, moves of 50 and 40 px total 90, and that
                                                // drag event is consumed.
                                                detectHorizontalDragGestures(
                                                    onDragStart = {
                                                        dragX = 0f
                                                        dragY = 0f
                                                    },
                                                    onHorizontalDrag = { change, amount ->
                                                        dragX += amount
                                                        if (abs(dragX) > 80f && abs(dragX) > abs(dragY) * 1.5f) {
                                                            // Horizontal swipe-to-navigate disabled.
                                                            change.consume()
                                                            // Resetting means another 80 px of movement is
                                                            // needed before the next event is consumed.
                                                            dragX = 0f
                                                        }
                                                    },
                                                    onDragEnd = {
                                                        dragX = 0f
                                                        dragY = 0f
                                                    },
                                                    onDragCancel = {
                                                        dragX = 0f
                                                        dragY = 0f
                                                    }
                                                )
                                            }
                                        }
                                        // Watched inside the page's own drag handling, which would
                                        // otherwise take every horizontal drag before the Surface's
                                        // edge detector sees it.
                                        .pointerInput(keptPage, backGestureEdgePx, backGestureThresholdPx) {
                                            detectBackGesture(backGestureEdgePx, nativePage, backGestureThresholdPx, activity)
                                        }
                                ) {
                                    // Lifecycle-aware code inside a page sees that page's own
                                    // owner, and therefore the active or inactive state set above.
                                    CompositionLocalProvider(LocalLifecycleOwner provides pageLifecycleOwner) {
                                        SinFiltroPageContent(
                                            pageStateHolder = pageStateHolder,
                                            page = keptPage,
                                            themePreferences = themePreferences,
                                            ghostMode = ghostMode,
                                            scope = scope,
                                            context = context,
                                            navigationPreferences = navigationPreferences,
                                            card = card,
                                            foreground = foreground,
                                            user = user,
                                            refreshPulse = refreshPulse,
                                            darkMode = darkMode,
                                            darkModeOverride = darkModeOverride,
                                            feedRequestInFlight = feedRequestInFlight,
                                            posts = posts,
                                            feedLoading = feedLoading,
                                            error = error,
                                            nativePage = nativePage,
                                            boomerangProfileUserId = boomerangProfileUserId,
                                            nativePageBackStack = nativePageBackStack,
                                            suppressNextNativePagePush = suppressNextNativePagePush,
                                            pendingViewerPost = pendingViewerPost,
                                            pendingViewerStartedAt = pendingViewerStartedAt,
                                            viewedProfile = viewedProfile,
                                            viewedProfileLoading = viewedProfileLoading
                                        )()
                                    }
                                }
                            }
                        }
                    }
                    // A call ringing for the signed-in user opens above every page.
                    user.value?.let { NativeIncomingCallHost(it.id) }
                }
            }
            // The viewer is drawn after the when block in the same Box, so it sits above any page.
            val viewer = pendingViewerPost.value
            if (viewer != null) {
                // RootIndexScreen is used only as a single-post viewer, with an empty list and
                // no-op menu, page and report actions. On close, the view is reported with its
                // start time before the post is cleared.
                RootIndexScreen(
                    currentUser = user.value!!,
                    posts = emptyList(),
                    loading = false,
                    error = "",
                    darkMode = darkMode.value && !ghostMode.value,
                    card = card,
                    fg = foreground,
                    onTheme = {
                        val nextDark = !darkMode.value
                        setDarkMode(darkModeOverride, darkMode, nextDark)
                    },
                    onMenu = { },
                    onRefresh = { loadFeedNow() },
                    onPost = { openPost(it) },
                    onOpenPage = { },
                    onOpenUser = { openNativeProfile(it) },
                    onReport = { },
                    openPost = viewer,
                    feedPosts = posts,
                    onClosePost = {
                        finishFeedRecommendationView(scope, pendingViewerStartedAt, pendingViewerPost.value)
                        pendingViewerPost.value = null
                    }
                )
            }
            // Drawn last, so the splash covers both the pages and the viewer.
            if (loginSuccessAnimation.value) {
                LoginSuccessSplash(dark = darkMode.value)
            }
        }
    }

    // attemptLogin receives the state holders and updates loading, error, user and the blocked
    // flags through them.
    private fun launchLogin(identifier: String, password: String, remember: Boolean) {
        scope.launchSafely {
            attemptLogin(
                identifier, password, remember, loading, error, loginSuccessAnimation, user, scope,
                feedRequestInFlight, posts, feedLoading, context, accountBlocked, blockedReason
            )
        }
    }

    // Refreshes the feed into the shared feed holders using the current user.
    private fun loadFeedNow() {
        loadFeed(scope, feedRequestInFlight, posts, feedLoading, user, context, error, false)
    }

    // Opening runs in the shared scope and is given the current post list.
    private fun openPost(post: PostDto) {
        scope.launchSafely {
            openSelectedPost(post, context, posts)
        }
    }

    // The package qualifier is needed because an unqualified call here would resolve to this
    // member and recurse. The top-level function loads the profile into viewedProfile and switches
    // nativePage.
    private fun openNativeProfile(userId: Int) {
        app.sinfiltro.nativeapp.openNativeProfile(scope, user, viewedProfile, nativePage, viewedProfileLoading, error, userId)
    }

}
