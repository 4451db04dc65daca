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
    blockedReason: MutableState<String?>,
    loading: MutableState<Boolean>,
    loginSuccessAnimation: MutableState<Boolean>,
    error: MutableState<String>,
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
            onUnlock = {}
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
        )
    }
}
