/*
 * Profiles through MainActivity against the stand-in backend: the own profile and another user's
 * (opened from search) with their posts, a post opened in the viewer, following with its count,
 * sharing the profile link, blocking after the confirmation and unblocking, editing and saving the
 * profile with a new photo, the profile's music played with the spectrum permission asked, and
 * deleting the account. Each test signs in a user of its own, so the seeded ones stay untouched;
 * also the refusals: a follow or block the server refuses, a save without a name and a wrong
 * password on deletion.
 */
package app.sinfiltro.nativeapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.widget.Toast
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import app.sinfiltro.nativeapp.TestSession.waitForText
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.stubs.server.User
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ProfileTest.AnyThreadToast::class])
class ProfileTest {
    /**
     * Under the compose test rule a screen's coroutine resumes on the thread that answered its
     * request, where Android can't build a toast (the app's own dispatcher resumes on the main
     * thread); this lets the toast be built there and recorded as usual.
     */
    @Implements(Toast::class)
    class AnyThreadToast : ShadowToast() {
        @Implementation
        @Suppress("FunctionName", "UNUSED_PARAMETER")
        protected fun __constructor__(context: Context, looper: Looper?) = Unit
    }

    @get:Rule val rule = createEmptyComposeRule()
    private val server = TestBackend.use()

    /** Signs in a user made for this test and opens the app on the feed. */
    private fun startAs(id: Int, usuario: String): ActivityScenario<MainActivity> {
        if (server.users.byId(id) == null) server.users.all += User(id, "Perfil $usuario", usuario, "$usuario@sinfiltro.test", "clave-$usuario")
        TestSession.signIn(usuario, "clave-$usuario")
        return TestSession.launch().also { waitFor("Primer día en Sin/Filtro") }
    }

    private fun openProfileFromSearch(usuario: String) {
        rule.onNodeWithContentDescription("Buscar").performClick()
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(usuario)
        waitFor("@$usuario")
        rule.onAllNodesWithText("@$usuario").onLast().performClick()
        waitFor("Bloquear usuario")
        // The block button acts once the profile holds bloquear.php's security token.
        rule.waitUntil(10_000) { server.profile.csrf.containsKey(ApiClient.cachedUser()?.id) }
        rule.waitForIdle()
    }

    /** Scrolls the profile on top until the text is composed. */
    private fun scrollProfileTo(text: String) {
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text))
    }

    private fun waitFor(text: String) = rule.waitForText(text)

    private fun tapOnTop(text: String) {
        rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performScrollTo().performClick()
        rule.waitForIdle()
    }

    /** Taps the block button until its confirmation shows (it acts once the profile holds the token), then confirms. */
    private fun confirmBlock() {
        val before = ShadowAlertDialog.getLatestAlertDialog()
        rule.waitUntil(10_000) {
            tapOnTop("Bloquear usuario")
            ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before && it.isShowing }
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pick(scenario: ActivityScenario<MainActivity>, file: File) {
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        rule.waitForIdle()
    }

    private fun file(name: String, bytes: ByteArray) =
        File.createTempFile("perfil", name).apply { writeBytes(bytes) }

    @Test
    fun ownAndOtherProfilesShowPostsOpenThemFollowAndShare() {
        val scenario = startAs(801, "perfila")
        rule.onNodeWithContentDescription("Mi perfil").performClick()
        waitFor("@perfila")
        rule.waitUntil(10_000) { runCatching { scrollProfileTo("Todavía no hay publicaciones.") }.isSuccess }

        // Beto's seeded post shows in his grid and opens in the viewer.
        rule.onNodeWithText("Inicio").performClick()
        // Carla follows Beto, so his follower count (2 once followed) differs from his post count.
        server.profile.follows += 3 to 2
        openProfileFromSearch("beto")
        rule.waitUntil(10_000) { runCatching { scrollProfileTo("Primer día en Sin/Filtro. ¡Hola a todos!") }.isSuccess }
        val followers = server.profile.follows.count { it.second == 2 }
        tapOnTop("Primer día en Sin/Filtro. ¡Hola a todos!")
        rule.onAllNodesWithText("Cerrar").onLast().performClick()

        // Following takes the server's state and count, and tapping again unfollows.
        tapOnTop("Seguir")
        rule.waitUntil(10_000) { (801 to 2) in server.profile.follows }
        waitFor("Siguiendo")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("${followers + 1}").fetchSemanticsNodes().isNotEmpty() }
        tapOnTop("Siguiendo")
        rule.waitUntil(10_000) { (801 to 2) !in server.profile.follows }
        waitFor("Seguir")

        rule.onAllNodesWithText("Compartir").onLast().performClick()
        scenario.onActivity { activity ->
            val chooser = shadowOf(activity).nextStartedActivity
            @Suppress("DEPRECATION")
            val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, share.action)
            assertEquals("https://social.example/@beto", share.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun blockAfterConfirmingThenUnblockAndTheRefusalsShowTheirMessage() {
        startAs(802, "perfilb")
        openProfileFromSearch("carla")
        confirmBlock()
        waitFor("Desbloquear usuario")
        assertTrue((802 to 3) in server.profile.blocks)

        // A blocked user can't be followed: the server's refusal shows and the button stays.
        tapOnTop("Seguir")
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "No puedes seguir a esta persona." }
        rule.onAllNodesWithText("Seguir").onLast().assertExists()

        tapOnTop("Desbloquear usuario")
        waitFor("Bloquear usuario")
        assertFalse((802 to 3) in server.profile.blocks)

        // A stale security token makes the server refuse the block, and the profile says so.
        server.profile.csrf[802] = "caducado"
        confirmBlock()
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "La verificación de seguridad caducó. Recarga el perfil." }
        rule.onAllNodesWithText("Bloquear usuario").onLast().assertExists()
        assertFalse((802 to 3) in server.profile.blocks)
    }

    @Test
    fun editedProfileIsSavedWithItsPhotoAndShownOnTheProfile() {
        val scenario = startAs(803, "perfilc")
        rule.onNodeWithContentDescription("Mi perfil").performClick()
        waitFor("Configuración del perfil")
        tapOnTop("Configuración del perfil")
        waitFor("Elegir foto")

        // Without a name the server refuses, and the screen keeps the edit and shows why.
        rule.onNode(hasSetTextAction() and hasText("Nombre")).performTextReplacement("")
        tapOnTop("Guardar")
        waitFor("El nombre no puede quedar vacío.")

        rule.onNode(hasSetTextAction() and hasText("Nombre")).performTextReplacement("Carmen Vidal")
        rule.onNode(hasSetTextAction() and hasText("Estado")).performTextReplacement("De viaje")
        rule.onNode(hasSetTextAction() and hasText("Profesión")).performTextReplacement("Fotógrafa")
        tapOnTop("Elegir foto")
        pick(scenario, file(".png", byteArrayOf(1, 2, 3)))
        rule.onNodeWithContentDescription("Color #1D6FE8").performScrollTo().performClick()
        tapOnTop("Mostrar mis seguidores")
        tapOnTop("Guardar")
        rule.waitUntil(10_000) { server.profile.details[803]?.info?.get("profesion") == "Fotógrafa" }
        waitFor("Fotógrafa")
        // The follower count is hidden now, as the privacy switch says.
        assertTrue(rule.onAllNodesWithText("Seguidores").fetchSemanticsNodes().isEmpty())

        val user = server.users.byId(803)!!
        val details = server.profile.details[803]!!
        assertEquals("Carmen Vidal", user.nombre)
        assertEquals("De viaje", user.estado)
        assertEquals("Fotógrafa", details.info["profesion"])
        assertEquals("#1D6FE8", details.info["color_perfil"])
        assertEquals(false, details.privacy["mostrar_seguidores"])
        assertEquals(byteArrayOf(1, 2, 3).toList(), server.media.bytes(user.avatar!!)?.toList())
        // The saved user is the app's user now.
        rule.onAllNodesWithText("De viaje").onLast().assertExists()
        rule.waitUntil(10_000) { ApiClient.cachedUser()?.nombre == "Carmen Vidal" }
    }

    @Test
    fun profileMusicUploadedFromEditingPlaysAndAsksForTheSpectrumPermission() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
        val scenario = startAs(804, "perfild")
        rule.onNodeWithContentDescription("Mi perfil").performClick()
        waitFor("Editar perfil")
        tapOnTop("Editar perfil")
        tapOnTop("Elegir música")
        pick(scenario, file(".mp3", ByteArray(64) { it.toByte() }))
        waitFor("Música guardada.")
        assertNotNull(server.profile.details[804]?.music)

        rule.onAllNodesWithContentDescription("Volver").onLast().performClick()
        // The play button's icon sits inside the avatar's merged tap area, so it is found unmerged.
        val button = { label: String -> rule.onAllNodesWithContentDescription(label, useUnmergedTree = true) }
        rule.waitUntil(10_000) { button("Reproducir música").fetchSemanticsNodes().isNotEmpty() }
        // Without the microphone permission the avatar band only asks for it (the spectrum
        // reads the music through it); once granted, the button plays and pauses.
        button("Reproducir música").onLast().performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
            shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        rule.waitForIdle()
        button("Reproducir música").onLast().performClick()
        rule.waitUntil(10_000) { button("Pausar música").fetchSemanticsNodes().isNotEmpty() }
        button("Pausar música").onLast().performClick()
        rule.waitUntil(10_000) { button("Reproducir música").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun deletingTheAccountNeedsThePasswordThenReturnsToLogin() {
        startAs(805, "perfile")
        rule.onNodeWithContentDescription("Mi perfil").performClick()
        waitFor("Editar perfil")
        tapOnTop("Editar perfil")
        rule.onNode(hasSetTextAction() and hasText("Contraseña actual")).performScrollTo().performTextReplacement("otra")
        rule.onNode(hasSetTextAction() and hasText("Escribe ELIMINAR para confirmar")).performTextReplacement("ELIMINAR")
        tapOnTop("Entiendo que perderé mi perfil, mis publicaciones y mis mensajes")
        tapOnTop("Eliminar mi cuenta")
        waitFor("La contraseña no es correcta.")
        assertNotNull(server.users.byId(805))

        rule.onNode(hasSetTextAction() and hasText("Contraseña actual")).performTextReplacement("clave-perfile")
        tapOnTop("Eliminar mi cuenta")
        waitFor("Iniciar sesión")
        assertNull(server.users.byId(805))
        assertNull(ApiClient.cachedUser())
    }
}
