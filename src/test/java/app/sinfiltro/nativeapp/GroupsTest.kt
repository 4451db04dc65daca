/*
 * Groups through MainActivity against the stand-in backend: the list with its search and cache,
 * creating a group with a photo, opening a group as a member, joining a public group, the VIP and
 * private access gate, the options panel (mark read, leave, delete and its creator rule), the
 * creator's join requests, and the group profile with its members, settings, chat and stories.
 * Other users' groups are made through the app's API client first; a group's VIP price or
 * private flag, which the site's settings page sets, is set on the stand-in. Each test removes
 * the groups it made, since the server is shared by the whole run.
 */
package app.sinfiltro.nativeapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.sinfiltro.nativeapp.TestSession.waitForText
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.SessionCookieCrypto
import app.sinfiltro.stubs.server.Group
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class GroupsTest {
    // Coroutines of the screens queue on the test clock, which runs them on the main thread (the
    // default dispatcher would resume them on the network thread, where a toast cannot show).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    private val server = TestBackend.use()
    private val made = mutableListOf<Int>()
    private val tag = System.nanoTime().toString().takeLast(6)

    @After
    fun removeMadeGroups() {
        server.groups.groups.removeAll { it.id in made }
    }

    /** A group made by `user` through the app's API client, as their create dialog sends it. */
    private fun groupOf(user: String, name: String): Group {
        asUser(user) { ApiClient.api.createNativeGroup(name.toRequestBody("text/plain".toMediaTypeOrNull())).string() }
        return server.groups.groups.first { it.nombre == name }.also { made += it.id }
    }

    private fun <T> asUser(user: String, block: suspend () -> T): T = runBlocking {
        TestSession.signIn(user, "${user}123")
        block()
    }

    private fun openGroups(user: String = "ana"): ActivityScenario<MainActivity> {
        TestSession.signIn(user, "${user}123")
        val scenario = TestSession.launch()
        rule.waitForText("Grupos")
        rule.onNodeWithText("Grupos").performClick()
        rule.waitForText("Amigos de Sin/Filtro")
        return scenario
    }

    private fun back(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /** Answers the system picker the app opened with a content uri holding `bytes`. */
    private fun pick(scenario: ActivityScenario<MainActivity>, bytes: ByteArray): Intent {
        val uri = Uri.parse("content://app.sinfiltro.test/$tag")
        lateinit var request: Intent
        scenario.onActivity { activity ->
            shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
            request = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        }
        rule.waitForIdle()
        return request
    }

    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun createGroupWithPhotoThenSearchAndCacheTheList() {
        val name = "Club de lectura $tag"
        val photo = byteArrayOf(1, 2, 3, 4, 5)
        val scenario = openGroups()
        rule.onNodeWithText("Crear grupo").performClick()
        rule.onNodeWithText("Foto del grupo").performClick()
        pick(scenario, photo)
        rule.waitForText("Foto seleccionada")
        rule.onNode(hasSetTextAction()).performTextReplacement(name)
        rule.onAllNodes(hasText("Crear grupo") and hasClickAction()).onLast().performClick()
        rule.waitUntil(10_000) { server.groups.groups.any { it.nombre == name } }
        val group = server.groups.groups.first { it.nombre == name }.also { made += it.id }
        assertEquals(1, group.creatorId)
        assertArrayEquals(photo, server.media.bytes(group.foto!!))
        // The dialog closes once the reloaded list holds the new name, and the list is cached.
        gone("Nuevo espacio de conversación")
        rule.waitForText(name)

        rule.onNodeWithContentDescription("Buscar grupos").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("lectura $tag")
        gone("Amigos de Sin/Filtro")
        rule.onNodeWithText(name).assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("nada parecido")
        rule.waitForText("Ningún grupo coincide con la búsqueda.")
        // Closing the search reloads the whole list, which is what the cache keeps.
        rule.onNodeWithContentDescription("Buscar grupos").performClick()
        rule.waitForText(name)
        val cache = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("sf_offline_cache", Context.MODE_PRIVATE)
        rule.waitUntil(10_000) { cache.getString("cached_native_groups_v1", null)?.let(SessionCookieCrypto::decrypt).orEmpty().contains(name) }
    }

    @Test
    fun memberOpensGroupMarkedReadAndPublicGroupIsJoinedOnOpen() {
        val chat = groupOf("beto", "Charla $tag")
        val open = groupOf("beto", "Abierto $tag")
        asUser("ana") { ApiClient.api.joinPublicGroup(chat.id).string() }
        asUser("beto") { ApiClient.api.sendGroupMessage(chat.id, "Hola @ana") }
        val scenario = openGroups()
        // One unread message, which mentions ana.
        rule.waitForText("@ 1")
        rule.onNodeWithText("Charla $tag").performClick()
        rule.waitForText("Hola @ana")
        rule.waitUntil(10_000) { chat.lastReadId[1] == server.groups.messagesOf(chat).last().id }

        back(scenario)
        rule.onNodeWithText("Abierto $tag").performClick()
        rule.waitUntil(10_000) { 1 in open.memberIds }
        rule.waitForText("Aún no hay mensajes.")
    }

    @Test
    fun vipGateDebitsThePriceAndPrivateGateFilesARequest() {
        val vip = groupOf("beto", "VIP $tag").apply { vipPrice = 30 }
        val dear = groupOf("beto", "Caro $tag").apply { vipPrice = 1_000_000 }
        val closed = groupOf("beto", "Cerrado $tag").apply { isPrivate = true }
        val ana = server.users.byId(1)!!
        val balance = ana.sicBalance
        val scenario = openGroups()
        rule.onNodeWithText("VIP $tag").performClick()
        rule.waitForText("la entrada cuesta 30 monedas SIN")
        rule.onNodeWithText("Pagar y entrar").performClick()
        rule.waitForText("Aún no hay mensajes.")
        assertTrue(1 in vip.memberIds)
        assertEquals(balance - 30, ana.sicBalance)

        // A refusal comes back in the page's error card and nothing is charged.
        back(scenario)
        rule.onNodeWithText("Caro $tag").performClick()
        rule.waitForText("la entrada cuesta 1000000")
        rule.onNodeWithText("Pagar y entrar").performClick()
        rule.waitForText("Saldo insuficiente: necesitas 1000000 monedas SIN")
        assertFalse(1 in dear.memberIds)
        assertEquals(balance - 30, ana.sicBalance)
        rule.onNodeWithText("Cerrar").performClick()

        rule.onNodeWithText("Cerrado $tag").performClick()
        rule.waitForText("Grupo privado")
        rule.onNodeWithText("Solicitar acceso").performClick()
        rule.waitForText("Tu solicitud está pendiente de aprobación.")
        assertEquals(listOf(1 to "pendiente"), closed.requests.map { it.userId to it.estado })
        assertFalse(1 in closed.memberIds)
    }

    @Test
    fun creatorRejectsAcceptsAndAcceptsAllJoinRequests() {
        val first = groupOf("beto", "Solicitudes $tag").apply { isPrivate = true }
        val second = groupOf("beto", "Todas $tag").apply { isPrivate = true }
        for (user in listOf("ana", "carla")) asUser(user) {
            for (group in listOf(first, second)) {
                ApiClient.api.submitGroupAccess(group.id, privateAction = "solicitar_acceso", privateCsrf = ApiClient.api.groupAccessInfo(group.id).csrf_private).string()
            }
        }
        openGroups("beto")
        rule.onNodeWithContentDescription("Opciones de Solicitudes $tag").performClick()
        rule.waitForText("Solicitudes de acceso (2)")
        // The rows follow the requests' times, which may fall in different seconds: Carla's button is the one
        // level with her name, and is taken by its click action (a touch may land before the rows are placed).
        val carlaY = rule.onNodeWithText("@carla").fetchSemanticsNode().boundsInRoot.center.y
        val rejects = rule.onAllNodesWithText("Rechazar")
        val buttons = rejects.fetchSemanticsNodes()
        rejects[buttons.indices.minBy { abs(buttons[it].boundsInRoot.center.y - carlaY) }].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("Solicitudes de acceso (1)")
        rule.onNodeWithText("Aceptar").performClick()
        rule.waitForText("Solicitudes de acceso (0)")
        assertTrue(1 in first.memberIds)
        assertFalse(3 in first.memberIds)
        assertEquals(listOf("aceptada", "rechazada"), first.requests.map { it.estado })
        rule.onNodeWithContentDescription("Cerrar").performClick()

        rule.onNodeWithContentDescription("Opciones de Todas $tag").performClick()
        rule.waitForText("Solicitudes de acceso (2)")
        rule.onNodeWithText("Aceptar todas").performClick()
        rule.waitForText("Solicitudes de acceso (0)")
        assertEquals(setOf(2, 1, 3), second.memberIds)
    }

    @Test
    fun optionsMarkReadLeaveAndOnlyTheCreatorDeletes() {
        val theirs = groupOf("beto", "Ajeno $tag")
        val mine = groupOf("ana", "Propio $tag")
        asUser("ana") { ApiClient.api.joinPublicGroup(theirs.id).string() }
        asUser("beto") { ApiClient.api.sendGroupMessage(theirs.id, "Sin leer") }
        openGroups()
        rule.onNodeWithContentDescription("Opciones de Ajeno $tag").performClick()
        // The options dialog's rows are taken by their click action (a touch may land before it is placed).
        rule.onNodeWithText("Marcar como leído").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(10_000) { theirs.lastReadId[1] == server.groups.messagesOf(theirs).last().id }
        gone("Opciones del grupo")

        rule.onNodeWithContentDescription("Opciones de Ajeno $tag").performClick()
        rule.onNodeWithText("Eliminar grupo").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("Solo el creador puede eliminar el grupo.")
        assertTrue(theirs in server.groups.groups)
        rule.onNodeWithText("Salir del grupo").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(10_000) { 1 !in theirs.memberIds }
        gone("Opciones del grupo")

        rule.onNodeWithContentDescription("Opciones de Propio $tag").performClick()
        rule.onNodeWithText("Eliminar grupo").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(10_000) { mine !in server.groups.groups }
        gone("Propio $tag")
    }

    @Test
    fun groupProfileShowsMembersPublishesAndDeletesAStoryAndOpensSettingsProfileAndChat() {
        val group = groupOf("ana", "Perfil $tag")
        asUser("beto") { ApiClient.api.joinPublicGroup(group.id).string() }
        val scenario = openGroups()
        rule.onNodeWithText("Perfil $tag").performClick()
        // The conversation's header, the group's name over the list, opens the group's profile.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Perfil $tag").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithText("Perfil $tag").onLast().performClick()
        // Exactly, as the profile shows it: the chat's header line also starts with "2 miembros".
        rule.waitUntil(10_000) { rule.onAllNodesWithText("2 miembros").fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("Añadir").performClick()
        val picker = pick(scenario, byteArrayOf(9, 8, 7))
        assertEquals(listOf("image/*", "video/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.toList())
        rule.waitForText("Título de la historia")
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Atardecer")
        rule.onNodeWithText("Publicar historia").performClick()
        rule.waitUntil(10_000) { group.stories.size == 1 }
        assertEquals("Atardecer", group.stories[0].titulo)
        assertArrayEquals(byteArrayOf(9, 8, 7), server.media.bytes(group.stories[0].archivo))
        gone("Título de la historia")

        // The story in the strip (a horizontal scroll, unlike the lists) opens in the viewer,
        // whose delete asks first.
        val story = hasText("Ana Torres") and hasClickAction() and hasAnyAncestor(hasScrollAction() and !hasScrollToIndexAction())
        rule.waitUntil(10_000) { rule.onAllNodes(story).fetchSemanticsNodes().isNotEmpty() }
        // The viewer's ring runs on the compose clock, held still while the viewer is open.
        rule.mainClock.autoAdvance = false
        rule.onNode(story).performClick()
        rule.waitUntil(10_000) { rule.mainClock.advanceTimeByFrame(); rule.onAllNodesWithText("Atardecer").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Eliminar historia").performClick()
        rule.waitUntil(10_000) { rule.mainClock.advanceTimeByFrame(); rule.onAllNodesWithText("¿Deseas eliminar esta historia del grupo?").fetchSemanticsNodes().isNotEmpty() }
        rule.mainClock.autoAdvance = true
        rule.onAllNodesWithText("Eliminar").onLast().performClick()
        rule.waitUntil(10_000) { group.stories.isEmpty() }
        gone("Atardecer")

        rule.onNodeWithText("Ajustes").performClick()
        // The page's WebView loads the settings once it is laid out.
        rule.waitUntil(10_000) {
            var webView: WebView? = null
            scenario.onActivity { webView = findWebView(it.window.decorView) }
            webView?.let { shadowOf(it).lastLoadedUrl } == server.origin + "chatgrupales/grupo_configuracion.php?id=${group.id}"
        }
        back(scenario)

        // The member rows lie below the fold; a member's row opens their profile.
        rule.onNode(hasScrollToKeyAction() and hasAnyDescendant(hasText("Historias del grupo"))).performScrollToKey(2)
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("@beto") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("@beto") and hasClickAction()).performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("@beto")).fetchSemanticsNodes().size == 2 }
        back(scenario)

        // Beto's profile stays composed under this page with a "Mensaje" button of its own.
        rule.onAllNodesWithText("Mensaje").onLast().performClick()
        rule.onNode(hasSetTextAction() and hasText("Escribe un mensaje")).performTextReplacement("Hola desde el perfil")
        rule.onNodeWithText("Enviar").performClick()
        rule.waitUntil(10_000) { server.groups.messagesOf(group).any { it.text == "Hola desde el perfil" } }
    }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
