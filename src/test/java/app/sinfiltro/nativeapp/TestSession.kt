/*
 * Test helper for starting the app as a user would find it. `signIn` logs a seed user in through
 * the app's API client against the stand-in backend and caches that user, as a finished login
 * leaves the app, so the next `launch` of MainActivity opens straight into the signed-in pages.
 * `logIn` fills and sends the login form instead, and `waitForText` waits (in real time, for the
 * stand-in's answers) until a text shows.
 */
package app.sinfiltro.nativeapp

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.UserDto
import kotlinx.coroutines.runBlocking

object TestSession {
    fun signIn(identifier: String = "ana", password: String = "ana123"): UserDto = runBlocking {
        TestBackend.signedOut()
        val login = ApiClient.api.login(identifier, password)
        val user = ApiClient.api.me().user ?: login.user!!
        ApiClient.cacheUser(user)
        user
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Sends the login form; `remember` sets the "Recordar mis datos" box first. */
    fun ComposeTestRule.logIn(identifier: String, password: String, remember: Boolean) {
        waitForText("Iniciar sesión")
        onNode(hasSetTextAction() and hasText("Usuario o correo")).performTextReplacement(identifier)
        onNode(hasSetTextAction() and hasText("Contraseña")).performTextReplacement(password)
        val box = onNode(isToggleable())
        if ((box.fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On) != remember) box.performClick()
        onNodeWithText("Iniciar sesión").performClick()
    }

    fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) {
        try {
            waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            // What the screen showed instead, for the report.
            System.err.println("Waited for \"$text\"; the screen shows:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
            throw e
        }
    }
}
