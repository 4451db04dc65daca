/*
 * The PIN app lock through MainActivity against the stand-in backend: the settings screen (route
 * app-lock-settings, opened from edit profile) saving, changing and disabling the PIN, the overlay
 * that locks the app by mode and lets only the right PIN in, and logout clearing the lock. The
 * other settings page (NativeAppLock.kt) keeps the PIN on both sides and checks it to disable.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.sinfiltro.nativeapp.TestSession.waitForText
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.stubs.server.AppLock
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

// A phone's height: Robolectric's default 470 dp screen cuts the overlay's last keypad row.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h780dp")
class AppLockTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun startSignedIn(identifier: String, password: String): ActivityScenario<MainActivity> {
        TestSession.signIn(identifier, password)
        return TestSession.launch().also {
            rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Mi perfil").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun settingsSaveTheModeAndPinThenChangeAndDisableItWithTheCurrentPin() {
        val setting = AppLock.Setting().also { TestBackend.use().appLock.byUser[2] = it }
        startSignedIn("beto", "beto123")
        rule.onNodeWithContentDescription("Mi perfil").performClick()
        rule.onNodeWithText("Editar perfil").performClick()
        // Under load a tap can come before the edit page takes it: it is repeated until the lock settings show.
        rule.waitUntil(15_000) {
            runCatching { rule.onNodeWithText("Bloqueo de la APK").performScrollTo().performClick() }
            rule.onAllNodes(hasText("Activa el bloqueo para proteger el acceso a Sin/Filtro.")).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("Activa el bloqueo para proteger el acceso a Sin/Filtro.").performClick()

        tap("Bloquear al salir")
        type("PIN", "1234")
        type("Repite el PIN", "4321")
        tap("Guardar PIN")
        rule.waitForText("Las contraseñas no coinciden.")
        assertFalse(setting.enabled)
        type("Repite el PIN", "1234")
        tap("Guardar PIN")
        rule.waitForText("Bloqueo activado.")
        assertTrue(setting.matches("1234"))
        assertEquals("salir", setting.modo)
        assertEquals(true, AppLockLocalCredential.verify(context, 2, "1234"))
        assertEquals("salir", NativeAppLockRuntime.status(context, 2).lockMode)

        // A new PIN and mode replace the old ones, on the server and on the device.
        tap("Bloquear por tiempo")
        type("PIN", "5678")
        type("Repite el PIN", "5678")
        tap("Guardar PIN")
        // The device keeps the new PIN once the app has the server's answer, a moment after the server.
        rule.waitUntil(10_000) { setting.matches("5678") && AppLockLocalCredential.verify(context, 2, "5678") == true }
        assertEquals("minuto", setting.modo)
        assertEquals(false, AppLockLocalCredential.verify(context, 2, "1234"))

        // Disabling needs the current PIN.
        type("PIN actual", "1234")
        tap("Desactivar desbloqueo")
        rule.waitForText("Verifica tu PIN actual.")
        assertTrue(setting.enabled)
        type("PIN actual", "5678")
        tap("Desactivar desbloqueo")
        rule.waitForText("Bloqueo desactivado.")
        assertFalse(setting.enabled)
        assertNull(AppLockLocalCredential.verify(context, 2, "5678"))
        assertFalse(NativeAppLockRuntime.status(context, 2).hasPin)
    }

    @Test
    fun theOtherSettingsPageKeepsThePinAndChecksItBeforeDisabling() {
        val setting = AppLock.Setting().also { TestBackend.use().appLock.byUser[3] = it }
        val scenario = startSignedIn("carla", "carla123")
        val carla = ApiClient.cachedUser()!!
        // No route opens this page; it is shown as a route would show it.
        scenario.onActivity { it.setContent { NativeAppLockSettingsScreen(carla, false) {} } }
        rule.waitForText("Repita el PIN o contraseña")
        type("Escriba la contraseña", "2468")
        type("Repita el PIN o contraseña", "2468")
        tap("Activar bloqueo")
        rule.waitForText("Bloqueo guardado.")
        assertTrue(setting.matches("2468"))
        assertEquals(true, AppLockLocalCredential.verify(context, 3, "2468"))
        type("PIN o contraseña actual", "1357")
        tap("Desactivar bloqueo")
        rule.waitForText("Verifica tu PIN actual.")
        assertTrue(setting.enabled)
        type("PIN o contraseña actual", "2468")
        tap("Desactivar bloqueo")
        rule.waitForText("Bloqueo desactivado.")
        assertFalse(setting.enabled)
    }

    @Test
    fun theLockFollowsItsModeAndOnlyTheRightPinUnlocksUntilLogout() {
        val scenario = startSignedIn("carla", "carla123")
        val carla = ApiClient.cachedUser()!!
        fun away(seconds: Long = 0) {
            scenario.moveToState(Lifecycle.State.CREATED)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        }
        fun back() {
            scenario.moveToState(Lifecycle.State.RESUMED)
            rule.waitForIdle()
        }
        fun enter(pin: String) {
            pin.forEach { rule.onNodeWithText(it.toString()).performClick() }
            rule.onNodeWithContentDescription("Desbloquear").performClick()
        }
        fun unlockWith(pin: String) {
            enter(pin)
            rule.waitUntil(10_000) { !NativeAppLockRuntime.locked }
            rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Desbloquear").fetchSemanticsNodes().isEmpty() }
        }
        assertTrue(runBlocking { AppLockManager(context, carla).enablePin("2468", "salir") })

        // "salir" locks as soon as the app leaves the screen.
        away()
        assertTrue(NativeAppLockRuntime.locked)
        back()
        rule.waitForText("Introduce tu PIN")
        enter("13")
        rule.waitForText("Introduce al menos 4 dígitos.")
        enter("57")
        rule.waitForText("PIN incorrecto.")
        assertTrue(NativeAppLockRuntime.locked)
        repeat(4) { rule.onNodeWithContentDescription("Borrar último dígito").performClick() }
        unlockWith("2468")

        // "regresar" waits for the return; with no PIN kept on the device the server checks it.
        NativeAppLockRuntime.configure(context, carla.id, true, "regresar")
        AppLockLocalCredential.forget(context, carla.id)
        away()
        assertFalse(NativeAppLockRuntime.locked)
        back()
        rule.waitForText("Introduce tu PIN")
        unlockWith("2468")

        // "minuto" lets a short absence pass and locks after a minute away.
        NativeAppLockRuntime.configure(context, carla.id, true, "minuto")
        away(20)
        back()
        assertFalse(NativeAppLockRuntime.locked)
        away(61)
        back()
        rule.waitForText("Introduce tu PIN")
        unlockWith("2468")

        rule.onNodeWithContentDescription("Mi perfil").performClick()
        rule.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
        rule.waitForText("Iniciar sesión")
        assertTrue(context.getSharedPreferences("sf_app_lock", Context.MODE_PRIVATE).all.isEmpty())
        away()
        back()
        assertFalse(NativeAppLockRuntime.locked)
    }
}
