/*
 * Shows one page's content inside a saveable state scope keyed by the page name, so each page
 * keeps its own remembered state when the user switches pages. Every constructor parameter is
 * shared state or a setting that is passed straight to NativePageContent. NativePageContent does
 * the actual rendering, and this class only adds the state scope around it.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.UserDto
import kotlinx.coroutines.CoroutineScope

/**
 * The mutable states belong to the caller. Writes made through NativePageContent are seen by every holder
 * of the same state objects.
 */
internal class SinFiltroPageContent(
    private val pageStateHolder: SaveableStateHolder,
    private val page: String?,
    private val themePreferences: SharedPreferences,
    private val ghostMode: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val navigationPreferences: SharedPreferences,
    private val card: Color,
    private val foreground: Color,
    private val user: MutableState<UserDto?>,
    private val refreshPulse: MutableLongState,
    private val darkMode: MutableState<Boolean>,
    private val darkModeOverride: MutableState<Boolean?>,
    private val feedRequestInFlight: MutableState<Boolean>,
    private val posts: MutableState<List<PostDto>>,
    private val feedLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val nativePage: MutableState<String?>,
    private val boomerangProfileUserId: MutableIntState,
    private val nativePageBackStack: SnapshotStateList<String>,
    private val suppressNextNativePagePush: MutableState<Boolean>,
    private val pendingViewerPost: MutableState<PostDto?>,
    private val pendingViewerStartedAt: MutableLongState,
    private val viewedProfile: MutableState<UserDto?>,
    private val viewedProfileLoading: MutableState<Boolean>,
) {
    /**
     * NativePageContent is built once at construction and reused on every invocation of this instance.
     */
    private val pageBody = NativePageContent(
        page = page,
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
        viewedProfileLoading = viewedProfileLoading,
    )

    @Composable
    operator fun invoke() {
        // Without a page the saved state is kept under the feed key
        pageStateHolder.SaveableStateProvider(page ?: "__native_feed__") {
            // Each distinct page value gets its own saved-state slot. A page literally named like
            // the fallback key shares its slot with the null page.
            pageBody()
        }
    }
}
