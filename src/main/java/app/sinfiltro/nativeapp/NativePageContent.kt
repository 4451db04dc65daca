/*
 * Maps a route string to one screen composable and wires that screen's callbacks back into shared
 * app state. The constructor takes plain values plus Compose state holders (user, feed posts,
 * theme flags, the back stack and viewer state). When invoke runs, it reads those holders to build
 * the screen. Navigation is done by writing a route into nativePage, or null for the home feed.
 * Routes are matched by exact name first, then by id-bearing prefixes, and any other non-null
 * route falls through to the web page. Back actions go through goBackNativePage with the shared
 * back stack and the suppress flag.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.UserDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

// Renders the screen that belongs to the current native page route.
internal class NativePageContent(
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
     * Chooses the screen from the page parameter, not from nativePage.value, so a callback that
     * writes a new route has no effect on this call. The new route only appears when the caller
     * builds this content again with the new page.
     */
    @Composable
    operator fun invoke() {
        // The order of branches matters. The exact routes and the prefix routes must be tested
        // before the catch-all `page != null` branch, or every route would open as a web page. A
        // null page reaches the final else branch and shows the home feed. Every screen gets
        // isDarkMode as darkMode && !ghostMode, so ghost mode forces it to false: with dark true
        // and ghost true, the screen gets false.
        when {
            // Shows the signed-in user's own profile, and user.value must be non-null here. Logout
            // runs its steps in this order: clear the app lock, clear the API session, wipe the
            // navigation preferences, drop the user and posts, and finally return to the home
            // route. Opening boomerangs first stores the user's own id in boomerangProfileUserId,
            // which the boomerangs screen reads as profileUserId.
            page == "native-profile" ->
                ProfileNativeScreen(
                    user = user.value!!,
                    refreshPulse = refreshPulse.longValue,
                    isDarkMode = darkMode.value && !ghostMode.value,
                    isGhostMode = ghostMode.value,
                    onThemeToggle = { setGhostMode(themePreferences, ghostMode, !ghostMode.value) },
                    onDarkModeToggle = { setDarkMode(darkModeOverride, darkMode, !darkMode.value) },
                    onRefreshProfile = { scope.launchSafely { refreshSignedInUser(user) } },
                    onEditProfile = { nativePage.value = "editar_perfil.php" },
                    onOpenEditProfile = { nativePage.value = "editar_perfil.php" },
                    onWebNavigate = { nativePage.value = "chat/index.php" },
                    onChatNavigate = { nativePage.value = "chatgrupales/index.php" },
                    onBoomerangsNavigate = {
                        boomerangProfileUserId.intValue = user.value!!.id
                        nativePage.value = "boomerangs/index.php"
                    },
                    onOpenHomeSearch = { nativePage.value = "buscar.php" },
                    onOpenDestacadosHome = { nativePage.value = null },
                    onOpenPublicarSearch = { nativePage.value = "publicar.php" },
                    onOpenPublicWallet = { nativePage.value = "Billetera.php" },
                    onLogout = {
                        NativeAppLockRuntime.clearForLogout(context)
                        ApiClient.clearSession()
                        navigationPreferences.edit().clear().apply()
                        user.value = null
                        posts.value = emptyList()
                        nativePage.value = null
                    },
                    onBack = { goBackNativePage(nativePageBackStack, nativePage, suppressNextNativePagePush) },
                    onOpenPost = { openPostInFeedViewer(pendingViewerPost, pendingViewerStartedAt, it) },
                )
            // Another user's profile. It reuses the profile screen with isOwnProfile = false, and
            // the callbacks for actions that only make sense on your own profile are empty
            // lambdas.
            page == "native-profile-other" -> {
                // The value is read once so that the null check and every lambda below use the
                // same profile object, even if viewedProfile changes later.
                val profileUser = viewedProfile.value
                // The profile is drawn only when no load is running and a profile is present. If
                // either condition fails, for example while openNativeProfile is still fetching, a
                // centered spinner is shown instead.
                if (!viewedProfileLoading.value && profileUser != null) {
                    // Refresh calls openNativeProfile again with the same id. Back clears
                    // viewedProfile before going back, so a later visit to this route shows the
                    // spinner until a profile is set again.
                    ProfileNativeScreen(
                        user = profileUser,
                        refreshPulse = refreshPulse.longValue,
                        isDarkMode = darkMode.value && !ghostMode.value,
                        isGhostMode = ghostMode.value,
                        isOwnProfile = false,
                        onThemeToggle = {},
                        onDarkModeToggle = { setDarkMode(darkModeOverride, darkMode, !darkMode.value) },
                        onRefreshProfile = { openNativeProfile(scope, user, viewedProfile, nativePage, viewedProfileLoading, error, profileUser.id) },
                        onEditProfile = {},
                        onWebNavigate = { nativePage.value = "chat/index.php" },
                        onChatNavigate = { nativePage.value = "chatgrupales/index.php" },
                        onBoomerangsNavigate = {
                            boomerangProfileUserId.intValue = profileUser.id
                            nativePage.value = "boomerangs/index.php"
                        },
                        onOpenHomeSearch = { nativePage.value = "buscar.php" },
                        onOpenDestacadosHome = { nativePage.value = null },
                        onOpenPublicarSearch = {},
                        onOpenPublicWallet = {},
                        onLogout = {},
                        onBack = {
                            viewedProfile.value = null
                            goBackNativePage(nativePageBackStack, nativePage, suppressNextNativePagePush)
                        },
                        onOpenPost = { openPostInFeedViewer(pendingViewerPost, pendingViewerStartedAt, it) },
                    )
                } else {
                    // This loading placeholder fills the whole screen, so nothing from the
                    // previous route shows through during the fetch.
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Red)
                    }
                }
            }
            // The app-lock settings screen is reached from the edit-profile screen through
            // onOpenAppLockSettings. It needs a non-null signed-in user.
            page == "app-lock-settings" ->
                NativeAppLockSettingsScreen(
                    user = user.value!!,
                    onBack = { goBackNativePage(nativePageBackStack, nativePage, suppressNextNativePagePush) },
                )
            // There are two ways to leave this screen. Back pops the stack and then refreshes the
            // signed-in user in the background. A save hands back the user the server stored: it
            // replaces user.value so the screens read the new data at once, is cached on the IO
            // dispatcher, and the page jumps straight to the own-profile route instead of popping
            // the stack. Logout runs the same steps in the same order as on the profile screen.
            page == "editar_perfil.php" ->
                NativeEditProfileScreen(
                    user = user.value!!,
                    isDarkMode = darkMode.value && !ghostMode.value,
                    onBack = {
                        goBackNativePage(nativePageBackStack, nativePage, suppressNextNativePagePush)
                        scope.launchSafely { refreshSignedInUser(user) }
                    },
                    onSaved = { updatedUser ->
                        user.value = updatedUser
                        scope.launchSafely(Dispatchers.IO) { ApiClient.cacheUser(updatedUser) }
                        nativePage.value = "native-profile"
                    },
                    onOpenAppLockSettings = { nativePage.value = "app-lock-settings" },
                    onLogout = {
                        NativeAppLockRuntime.clearForLogout(context)
                        ApiClient.clearSession()
                        navigationPreferences.edit().clear().apply()
                        user.value = null
                        posts.value = emptyList()
                        nativePage.value = null
                    },
                )
            // Search can open the own profile by route. It can also open another user through
            // openNativeProfile, which fills viewedProfile for the native-profile-other branch.
            page == "buscar.php" ->
                NativeSearchScreen(
                    user = user.value!!,
                    darkMode = darkMode.value && !ghostMode.value,
                    ghostMode = ghostMode.value,
                    onBack = { goBackNativePage(nativePageBackStack, nativePage, suppressNextNativePagePush) },
                    onToggleTheme = { setDarkMode(darkModeOverride, darkMode, !darkMode.value) },
                    onSearch = { nativePage.value = "buscar.php" },
                    onPublish = { nativePage.value = "publicar.php" },
                    onNotifications = { nativePage.value = "notificaciones.php" },
                    onAdmin = { nativePage.value = "panel.php" },
                    onProfile = { nativePage.value = "native-profile" },
                    onOpenProfile = { profileId -> openNativeProfile(scope, user, viewedProfile, nativePage, viewedProfileLoading, error, profileId) },
                    onOpenPost = { openPostInFeedViewer(pendingViewerPost, pendingViewerStartedAt, it) },
                )
            // Unlike most screens, publish takes currentUser as a nullable value. After a post is
            // created, it returns to the home feed by setting nativePage to null, then reloads the
            // feed.
            page == "publicar.php" ->
                NativePublishScreen(
                    isDarkMode = darkMode.value && !ghostMode.value,
                    onBack = { goBackNativePage(nativePageBackStack, nativePage, suppressNextNativePagePush) },
                    onCreated = { nativePage.value = null; loadFeed(scope, feedRequestInFlight, posts, feedLoading, user, context, error) },
                    currentUser = user.value,
                    isGhostMode = ghostMode.value,
                    onDarkModeToggle = { setDarkMode(darkModeOverride, darkMode, !darkMode.value) },
                    onOpenHomeSearch = { nativePage.value = "buscar.php" },
                    onOpenNotifications = { nativePage.value = "notificaciones.php" },
                    onOpenPanel = { nativePage.value = "panel.php" },
                    onOpenProfile = { nativePage.value = "native-profile" },
                )
            // The profileUserId shown here is whatever the navigating callback stored last. That
            // is the profile owner's id when coming from a profile screen, and 0 when coming from
            // chats, groups or the home feed. The avatar falls back to an empty string when it is
            // null.
            page == "boomerangs/index.php" ->
                NativeBoomerangsScreen(
                    isDarkMode = darkMode.value && !ghostMode.value,
                    currentUserAvatarUrl = user.value!!.avatar_url.orEmpty(),
                    currentUserId = user.value!!.id,
                    profileUserId = boomerangProfileUserId.intValue,
                    onBack = { goBackNativePage(nativePageBackStack, nativePage, suppressNextNativePagePush) },
                )
            // The conversation ids become part of the route: user 42 gives
            // "native-chat-thread-42". Ids of 0 or below are ignored, so no route is written with
            // an id the thread branch could not use.
            page == "chat/index.php" ->
                NativeChatsWindow(
                    currentUser = user.value,
                    refreshPulse = refreshPulse.longValue,
                    isDarkMode = darkMode.value && !ghostMode.value,
                    onToggleDarkMode = { setDarkMode(darkModeOverride, darkMode, !darkMode.value) },
                    onOpenHomeSearch = { nativePage.value = "buscar.php" },
                    onOpenPublicarSearch = { nativePage.value = "publicar.php" },
                    onOpenNotifications = { nativePage.value = "notificaciones.php" },
                    onOpenProfile = { nativePage.value = "native-profile" },
                    onBack = { goBackNativePage(nativePageBackStack, nativePage, suppressNextNativePagePush) },
                    onChatNavigate = { nativePage.value = "chat/index.php" },
                    onGroupsNavigate = { nativePage.value = "chatgrupales/index.php" },
                    onBoomerangsNavigate = {
                        boomerangProfileUserId.intValue = 0
                        nativePage.value = "boomerangs/index.php"
                    },
                    onOpenConversation = { userId ->
                        if (userId > 0) nativePage.value = "native-chat-thread-$userId"
                    },
                    onOpenSavedMessages = { nativePage.value = "native-saved-messages" },
                    onOpenPanel = { nativePage.value = "panel.php" },
                )
            // Saved messages can point at either kind of thread. The isGroup flag picks the route
            // prefix, so group 7 gives "native-group-thread-7" and user 7 gives
            // "native-chat-thread-7".
            page == "native-saved-messages" ->
                NativeSavedMessagesScreen(
                    isDarkMode = darkMode.value && !ghostMode.value,
                    onBack = { goBackNativePage(nativePageBackStack, nativePage, suppressNextNativePagePush) },
                    onOpenConversation = { isGroup, userOrGroupId ->
                        val route = if (isGroup) "native-group-thread-$userOrGroupId" else "native-chat-thread-$userOrGroupId"
                        nativePage.value = route
                    },
                )
            // Mirrors the chats window. Group ids of 0 or below are ignored, and a blank web route
            // is dropped instead of being written as the current page.
            page == "chatgrupales/index.php" ->
                NativeGroupsWindow(
                    currentUser = user.value,
                    refreshPulse = refreshPulse.longValue,
                    isDarkMode = darkMode.value && !ghostMode.value,
                    onToggleDarkMode = { setDarkMode(darkModeOverride, darkMode, !darkMode.value) },
                    onOpenHomeSearch = { nativePage.value = "buscar.php" },
                    onOpenPublicarSearch = { nativePage.value = "publicar.php" },
                    onOpenNotifications = { nativePage.value = "notificaciones.php" },
                    onOpenProfile = { nativePage.value = "native-profile" },
                    onBack = { goBackNativePage(nativePageBackStack, nativePage, suppressNextNativePagePush) },
                    onChatNavigate = { nativePage.value = "chat/index.php" },
                    onGroupsNavigate = { nativePage.value = "chatgrupales/index.php" },
                    onBoomerangsNavigate = {
                        boomerangProfileUserId.intValue = 0
                        nativePage.value = "boomerangs/index.php"
                    },
                    onOpenGroup = { groupId ->
                        if (groupId > 0) nativePage.value = "native-group-thread-$groupId"
                    },
                    onOpenWebRoute = { route ->
                        if (route.isNotBlank()) nativePage.value = route
                    },
                    onOpenPanel = { nativePage.value = "panel.php" },
                )
            // Any route beginning with "native-group-profile-" lands here, including the "-chat-"
            // form, which is tested separately below.
            page?.startsWith("native-group-profile-chat-") == true || page?.startsWith("native-group-profile-") == true -> {
                // The non-null assertion holds because the startsWith checks above only succeed
                // when page is non-null.
                val rawPage = page!!
                // The "-chat-" form is flagged so its whole suffix after the prefix is parsed,
                // rather than just the text after the last dash.
                val fromConversation = rawPage.startsWith("native-group-profile-chat-")
                // The group id is the numeric suffix of the route.
                val rawGroupId = if (fromConversation) {
                    // Example: "native-group-profile-chat-12" leaves "12", which becomes 12. A
                    // suffix that is not a number, such as "abc", gives 0.
                    rawPage.removePrefix("native-group-profile-chat-").toIntOrNull() ?: 0
                } else {
                    // Example: "native-group-profile-7" yields "7" after the last dash, which
                    // becomes 7. If there is no numeric tail, the id is 0.
                    rawPage.substringAfterLast("-").toIntOrNull() ?: 0
                }
                // From here the user can open the group thread, another member's profile, or the
                // group settings web route. The settings route carries the id as a query
                // parameter, for example "chatgrupales/grupo_configuracion.php?id=12".
                NativeGroupProfileScreen(
                    groupId = rawGroupId,
                    currentUserId = user.value!!.id,
                    refreshPulse = refreshPulse.longValue,
                    darkMode = darkMode.value && !ghostMode.value,
                    onBack = { goBackNativePage(nativePageBackStack, nativePage, suppressNextNativePagePush) },
                    onOpenChat = { groupId -> nativePage.value = "native-group-thread-$groupId" },
                    onOpenProfile = { userId -> openNativeProfile(scope, user, viewedProfile, nativePage, viewedProfileLoading, error, userId) },
                    onOpenSettings = { groupId -> nativePage.value = "chatgrupales/grupo_configuracion.php?id=$groupId" },
                )
            }
            // Private and group threads share one screen. The route prefix decides which kind it
            // is, and the id is taken from the end of the route.
            page?.startsWith("native-chat-thread-") == true || page?.startsWith("native-group-thread-") == true -> {
                // The non-null assertion holds because the matched startsWith checks need a
                // non-null page.
                val rawPage = page!!
                // Takes the text after the last dash, so "native-group-thread-31" gives 31. A
                // route whose tail is not numeric gives 0.
                val rawConversationId = rawPage.substringAfterLast("-").toIntOrNull() ?: 0
                // The same number is passed as userId in both cases. For a group thread it is the
                // group id, and isGroup tells the screen how to read it.
                val conversationIsGroup = rawPage.startsWith("native-group-thread-")
                // From inside a thread, the user can jump to a private chat with someone. The web
                // route this screen reports is written into nativePage as it is, without the blank
                // check used in the groups window.
                NativeConversationScreen(
                    userId = rawConversationId,
                    isGroup = conversationIsGroup,
                    currentUserId = user.value!!.id,
                    isDarkMode = darkMode.value && !ghostMode.value,
                    onBack = { goBackNativePage(nativePageBackStack, nativePage, suppressNextNativePagePush) },
                    onOpenUser = { userId -> openNativeProfile(scope, user, viewedProfile, nativePage, viewedProfileLoading, error, userId) },
                    onOpenPrivateChat = { privateUserId -> nativePage.value = "native-chat-thread-$privateUserId" },
                    onOpenWebRoute = { nativePage.value = it },
                )
            }
            // Every other non-null route is rendered as a web page with that route. Unlike the
            // other screens, its dark-mode callback passes on the value it is given instead of
            // flipping the current one. Its navigation writes any route back into nativePage, so
            // it can lead to native routes too.
            page != null ->
                NativeWebPage(
                    route = page,
                    currentUser = user.value,
                    isDarkMode = darkMode.value && !ghostMode.value,
                    isGhostMode = ghostMode.value,
                    onDarkModeToggle = { setDarkMode(darkModeOverride, darkMode, it) },
                    onNavigate = { nativePage.value = it },
                    onBack = { goBackNativePage(nativePageBackStack, nativePage, suppressNextNativePagePush) },
                )
            else ->
                RootIndexScreen(
                    user = user.value!!,
                    posts = posts.value,
                    loading = feedLoading.value,
                    refreshing = feedRequestInFlight.value,
                    error = error.value,
                    isDarkMode = darkMode.value && !ghostMode.value,
                    card = card,
                    foreground = foreground,
                    onToggleDarkMode = { setDarkMode(darkModeOverride, darkMode, !darkMode.value) },
                    onRefresh = { loadFeed(scope, feedRequestInFlight, posts, feedLoading, user, context, error) },
                    onReload = { loadFeed(scope, feedRequestInFlight, posts, feedLoading, user, context, error, false) },
                    onLoadMore = { loadFeed(scope, feedRequestInFlight, posts, feedLoading, user, context, error, false, posts.value.lastOrNull()?.id) },
                    onRefreshUser = { scope.launchSafely { refreshSignedInUser(user) } },
                    onRecommendationSignal = { post -> scope.launchSafely { recordRecommendationView(post, context, posts) } },
                    onNavigate = { nativePage.value = it },
                    onOpenProfile = { userId -> openNativeProfile(scope, user, viewedProfile, nativePage, viewedProfileLoading, error, userId) },
                    onOpenBoomerangs = {
                        boomerangProfileUserId.intValue = 0
                        nativePage.value = "boomerangs/index.php"
                    },
                    openPost = pendingViewerPost.value,
                    viewerRefreshPulse = refreshPulse.longValue,
                    feedPosts = posts,
                    onCloseOpenPost = {
                        finishFeedRecommendationView(scope, pendingViewerStartedAt, pendingViewerPost.value)
                        pendingViewerPost.value = null
                    },
                )
        }
    }
}
