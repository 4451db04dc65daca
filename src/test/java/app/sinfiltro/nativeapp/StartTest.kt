/*
 * The start of the app through MainActivity against the stand-in backend: the login form (and its
 * prefill from a saved login), a login through the form with and without "remember", a wrong
 * password, a blocked account, and a cold start with a cached user.
 */
package app.sinfiltro.nativeapp

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.sinfiltro.nativeapp.TestSession.logIn
import app.sinfiltro.nativeapp.TestSession.waitForText
import app.sinfiltro.nativeapp.data.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test starts without a session, seeds ApiClient or TestSession state, and only then launches
 * MainActivity, because the first screen is meant to reflect that state. It then waits for visible
 * texts and checks ApiClient's cached user and saved credentials.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The empty rule hosts no activity of its own. It only finds nodes in the activity that
     * TestSession.launch starts, so each test launches before querying.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before
    fun signedOut() {
        // Runs before every test, so a session left by an earlier test can't skip the login form.
        TestBackend.signedOut()
    }

    @Test
    fun savedLoginPrefillsTheFormAndLoginShowsSplashThenFeed() {
        // Saved before launch so the form can prefill from it when it first composes.
        ApiClient.saveLoginCredentials("ana", "ana123")
        TestSession.launch()
        rule.waitForText("Iniciar sesión")
        rule.onNodeWithText("ana").assertExists()
        // The prefilled values are submitted as they stand, with the remember choice left
        // untouched.
        rule.onNodeWithText("Iniciar sesión").performClick()
        rule.waitForText("¡Bienvenido!")
        rule.waitForText("Primer día en Sin/Filtro")
        assertEquals("ana", ApiClient.cachedUser()?.usuario)
        // Remember stayed on, so the same pair is still saved after login.
        assertEquals("ana" to "ana123", ApiClient.savedLoginCredentials())
    }

    @Test
    fun wrongPasswordShowsServerMessageAndLoginWithoutRememberForgetsSavedLogin() {
        // Saved first so that the later login without remember has something to forget.
        ApiClient.saveLoginCredentials("beto", "beto123")
        TestSession.launch()
        rule.logIn("beto", "mala", remember = false)
        rule.waitForText("Usuario o contraseña incorrectos")
        // A rejected password caches no user.
        assertNull(ApiClient.cachedUser())
        rule.logIn("beto", "beto123", remember = false)
        rule.waitForText("¿Alguien para un café esta tarde?")
        // Turning remember off on a successful login clears the pair saved at the start.
        assertNull(ApiClient.savedLoginCredentials())
    }

    @Test
    fun blockedAccountShowsServerReasonAndCloseFinishesTheApp() {
        // Captured from onActivity so isFinishing can be read after Cerrar.
        var activity: MainActivity? = null
        TestSession.launch().onActivity { activity = it }
        rule.logIn("bloqueado", "bloq123", remember = true)
        rule.waitForText("Cuenta bloqueada")
        rule.onNodeWithText("Incumplimiento de las normas de la comunidad").assertExists()
        // A blocked account caches no user, even with remember set.
        assertNull(ApiClient.cachedUser())
        rule.onNodeWithText("Cerrar").performClick()
        assertTrue(activity!!.isFinishing)
    }

    @Test
    fun cachedUserOpensStraightIntoTheFeed() {
        // Seeds a cached user before launch, so the app opens without the form.
        TestSession.signIn("carla", "carla123")
        TestSession.launch()
        rule.waitForText("Primer día en Sin/Filtro")
        rule.onNodeWithText("Iniciar sesión").assertDoesNotExist()
    }
}
