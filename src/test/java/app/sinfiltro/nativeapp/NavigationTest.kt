/*
 * The signed-in shell through MainActivity: moving between pages with the router, system back
 * and the left-edge swipe, pages that stay composed, dark and ghost mode, refreshing the signed-in
 * user, logging out, and a route with no native screen opened as a web page. Hidden pages stay
 * composed under the current one, so a page is checked by acting on it: only the page on top
 * receives touches.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.sinfiltro.nativeapp.TestSession.waitForText
import app.sinfiltro.nativeapp.data.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun startSignedIn(): ActivityScenario<MainActivity> {
        TestSession.signIn()
        return TestSession.launch().also { rule.waitForText("Primer día en Sin/Filtro") }
    }

    private fun back(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    @Test
    fun routerOpensPagesBackPopsTheStackAndOpenedPagesStayComposed() {
        val server = TestBackend.use()
        val scenario = startSignedIn()
        rule.onNodeWithText("Grupos").performClick()
        rule.waitForText("Amigos de Sin/Filtro")
        rule.onNodeWithText("Amigos de Sin/Filtro").performClick()
        rule.waitForText("Aún no hay mensajes.")
        rule.onNode(hasSetTextAction()).performTextReplacement("Hola grupo")
        rule.onNodeWithText("Enviar").performClick()
        rule.waitUntil(10_000) { server.chats.messages.any { it.groupId == 1 && it.text == "Hola grupo" } }
        // The sent text leaves the box and shows in the reloaded thread.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Hola grupo") and !hasSetTextAction()).fetchSemanticsNodes().size == 1 }
        rule.onNode(hasSetTextAction()).assertTextEquals("Escribe un mensaje", "")
        rule.onNode(hasSetTextAction()).performTextReplacement("borrador")

        // Back pops the groups list, whose row opens the same, still composed, conversation.
        back(scenario)
        // The hidden conversation's header names the group too; the list row comes first.
        rule.onAllNodesWithText("Amigos de Sin/Filtro").onFirst().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("borrador").assertExists()
        // A swipe from the left edge goes back like the system button.
        rule.onRoot().performTouchInput { swipeRight(startX = 2f, endX = 160f, durationMillis = 1_000) }
        rule.waitForIdle()
        back(scenario)
        rule.onNodeWithContentDescription("Mi perfil").performClick()
        rule.waitForText("@ana")
    }

    @Test
    fun backFromAPageWithAnEmptyStackReturnsToTheFeed() {
        val scenario = startSignedIn()
        rule.onNodeWithContentDescription("Publicar").performClick()
        rule.waitForText("¿Qué quieres compartir?")
        back(scenario)
        var finishing = true
        scenario.onActivity { finishing = it.isFinishing }
        assertFalse(finishing)
        // Only the page on top gets touches: the feed's shortcut works again.
        rule.onNodeWithText("Grupos").performClick()
        rule.waitForText("Amigos de Sin/Filtro")
    }

    @Test
    fun darkAndGhostModeTogglesArePersistedInThemePreferences() {
        startSignedIn()
        val theme = context.getSharedPreferences(MainActivity.THEME_PREFS, Context.MODE_PRIVATE)
        rule.onNodeWithContentDescription("Modo oscuro").performClick()
        rule.waitForIdle()
        assertTrue(theme.getBoolean(MainActivity.KEY_DARK, false))
        rule.onNodeWithContentDescription("Mi perfil").performClick()
        rule.onNodeWithText("Modo fantasma").performScrollTo().performClick()
        rule.waitForText("Salir del modo fantasma")
        assertTrue(theme.getBoolean(MainActivity.KEY_GHOST, false))
    }

    @Test
    fun leavingEditProfileRefreshesTheSignedInUser() {
        val ana = TestBackend.use().users.byId(1)!!
        val oldBio = ana.bio
        try {
            startSignedIn()
            rule.onNodeWithContentDescription("Mi perfil").performClick()
            rule.onNodeWithText("Editar perfil").performClick()
            rule.waitForText("Biografía")
            ana.bio = "Bio cambiada en el servidor"
            rule.onAllNodesWithContentDescription("Volver").onLast().performClick()
            rule.waitUntil(10_000) { ApiClient.cachedUser()?.bio == "Bio cambiada en el servidor" }
            rule.waitForText("Bio cambiada en el servidor")
        } finally {
            ana.bio = oldBio
        }
    }

    @Test
    fun logoutClearsLockSessionAndNavigationAndReturnsToLogin() {
        TestSession.signIn()
        val navigation = context.getSharedPreferences(MainActivity.NAVIGATION_PREFS, Context.MODE_PRIVATE)
        navigation.edit().putString("ultima_pagina", "chat/index.php").commit()
        TestSession.launch()
        rule.waitForText("Primer día en Sin/Filtro")
        // Turned on once the app is showing: a lock already on would lock the app as it opens.
        NativeAppLockRuntime.configure(context, 1, true, "salir")
        rule.onNodeWithContentDescription("Mi perfil").performClick()
        rule.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
        rule.waitForText("Iniciar sesión")
        assertNull(ApiClient.cachedUser())
        assertEquals("", ApiClient.httpCookieHeader("https://social.example/api/v1/me.php"))
        assertEquals(0, NativeAppLockRuntime.cachedUserId())
        assertTrue(navigation.all.isEmpty())
    }

    @Test
    fun otherRoutesOpenAsWebPagesWithTheSessionCookies() {
        val server = TestBackend.use()
        val scenario = startSignedIn()
        // The feed's bell opens its own panel; the search page's opens the site's page.
        rule.onNodeWithContentDescription("Buscar").performClick()
        rule.waitForIdle()
        rule.onAllNodesWithContentDescription("Notificaciones").onLast().performClick()
        rule.waitForIdle()
        var webView: WebView? = null
        scenario.onActivity { webView = findWebView(it.window.decorView) }
        val url = server.origin + "notificaciones.php"
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(url).orEmpty().contains("PHPSESSID="))
        assertTrue(shadowOf(webView).getJavascriptInterface("SinFiltroNativeTheme") is NativeThemeBridge)
        // A link to the chats page inside the site opens the native chats screen instead.
        val client = shadowOf(webView).webViewClient
        scenario.onActivity { client.shouldOverrideUrlLoading(webView!!, request(server.origin + "chat/index.php")) }
        rule.waitForText("Buscar chats")
    }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
