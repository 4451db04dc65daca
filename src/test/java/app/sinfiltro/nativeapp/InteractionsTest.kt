/*
 * Post interactions through MainActivity against the stand-in backend: like and unlike from the
 * viewer (and the refusal's toast); comments read, written, replied to, reacted to and deleted with
 * their replies, and a refused send that frees the button; coins to a post's author and the
 * server's refusal beyond the balance; a post report and its refusal; sending a guiño (240 characters at most);
 * rejecting and accepting guiños, accepting opening the chat. Each test's data goes after it.
 */
package app.sinfiltro.nativeapp

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import app.sinfiltro.nativeapp.TestSession.waitForText
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.stubs.server.Post
import app.sinfiltro.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class InteractionsTest {
    // Coroutines of the screens queue on the test clock, which runs them on the main thread, where
    // their toasts can show.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    private val server: StubServer = TestBackend.use()
    private val seeded = ArrayList<Post>()
    private val launched = ArrayList<ActivityScenario<MainActivity>>()

    @After
    fun closeActivitiesAndRemoveTheTestsData() {
        launched.forEach { it.close() }
        server.feed.posts.removeAll(seeded)
        server.interactions.guinos.clear()
        server.interactions.reports.clear()
    }

    private fun seed(author: Int, text: String) =
        Post(server.feed.newId(), author, text, "texto", "2026-03-01 10:00:00").also {
            server.feed.posts += it
            seeded += it
        }

    private fun start(waitFor: String) {
        TestSession.signIn()
        launched += TestSession.launch()
        rule.waitForText(waitFor)
    }

    private fun openViewer(text: String) {
        start(text)
        rule.onNodeWithText(text).performClick()
        rule.waitForText("Cerrar")
    }

    private fun until(condition: () -> Boolean) = rule.waitUntil(15_000) {
        rule.waitForIdle()
        condition()
    }

    private fun toastUntil(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun likeThenUnlikeFromTheViewerReturnsToTheFirstCountAndARefusalShowsItsToast() {
        val post = seed(2, "Me gusta probar")
        openViewer("Me gusta probar")
        // The like button sits beside the coin button in the viewer's bottom bar.
        val like = rule.onAllNodes(hasClickAction() and hasAnySibling(hasContentDescription("Monedas"))).onLast()
        like.performClick()
        until { server.interactions.likes[post.id] == setOf(1) }
        rule.waitForText("1 me gusta")
        until { server.feed.events.any { it.contentId == post.id && it.eventType == "like" && it.userId == 1 } }
        like.performClick()
        until { server.interactions.likes[post.id].isNullOrEmpty() }
        rule.waitForText("0 me gusta")
        server.feed.posts.remove(post)
        like.performClick()
        toastUntil("Publicación no encontrada.")
    }

    /** Waits for a text on the screen outside the text fields. */
    private fun shown(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun commentsAreWrittenRepliedToReactedToAndDeletedWithTheirRepliesAsTheServerAnswers() {
        val post = seed(3, "Hablemos aquí")
        openViewer("Hablemos aquí")
        rule.onNodeWithText("Escribe un comentario...").performClick()
        rule.waitForText("Todavía no hay comentarios")
        val field = rule.onAllNodes(hasSetTextAction()).onLast()
        val send = rule.onNodeWithContentDescription("Enviar comentario")
        field.performTextReplacement("Primer comentario")
        send.performClick()
        shown("Primer comentario")
        val first = server.interactions.comments.single { it.postId == post.id }
        rule.onNodeWithText("Responder").performClick()
        rule.waitForText("Respondiendo a @ana")
        field.performTextReplacement("Una respuesta")
        send.performClick()
        rule.waitForText("En respuesta a @ana")
        assertEquals(first.id, server.interactions.comments.single { it.text == "Una respuesta" }.parentId)

        // A reaction is the server's: its count shows after the list reloads.
        rule.onAllNodesWithContentDescription("Me gusta").onFirst().performClick()
        until { first.reactions[1] == "like" }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("1")).fetchSemanticsNodes().isNotEmpty() }

        // Deleting the comment takes its reply with it on the server and on the screen.
        rule.onAllNodes(hasText("Eliminar")).onFirst().performClick()
        until { server.interactions.comments.none { it.postId == post.id } }
        rule.waitForText("Todavía no hay comentarios")
        rule.onNodeWithText("Una respuesta").assertDoesNotExist()

        // A refused send shows the server's message and frees the button, the typed text kept.
        server.feed.posts.remove(post)
        field.performTextReplacement("Llega tarde")
        send.performClick()
        toastUntil("Publicación no encontrada.")
        server.feed.posts += post
        send.performClick()
        shown("Llega tarde")
        assertEquals(listOf("Llega tarde"), server.interactions.comments.filter { it.postId == post.id }.map { it.text })
    }

    @Test
    fun coinsGoToTheAuthorAndMoreThanTheBalanceShowsTheServersRefusal() {
        val post = seed(2, "Monedas para Beto")
        val ana = server.users.byId(1)!!
        val beto = server.users.byId(2)!!
        ana.sicBalance = 50
        val betoBefore = beto.sicBalance
        openViewer("Monedas para Beto")
        rule.onNodeWithContentDescription("Monedas").performClick()
        rule.waitForText("Enviar monedas a @beto")
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("Tu saldo: 50 monedas").assertExists()
        rule.onNodeWithText("Enviar").performClick()
        until { ana.sicBalance == 47 && beto.sicBalance == betoBefore + 3 }
        rule.waitForText("3 monedas")
        assertEquals(3, server.interactions.coins[post.id])

        ana.sicBalance = 2
        rule.onNodeWithContentDescription("Monedas").performClick()
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("Enviar").performClick()
        rule.waitForText("Saldo insuficiente: tienes 2 monedas.")
        assertEquals(3, server.interactions.coins[post.id])
        ana.sicBalance = 100
    }

    @Test
    fun aReportReachesTheServerWithItsReasonAndDescriptionOrShowsTheRefusal() {
        val post = seed(3, "Algo que reportar")
        start("Algo que reportar")
        // The newest post, the test's own, comes first.
        rule.onAllNodesWithContentDescription("Reportar").onFirst().performClick()
        rule.waitForText("Reportar publicación")
        rule.onNodeWithText("Spam o fraude").performClick()
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Vende seguidores")
        // A post gone meanwhile is refused with the server's reason, and the dialog keeps its inputs.
        server.feed.posts -= post
        rule.onNodeWithText("Enviar reporte").performClick()
        toastUntil("Publicación no encontrada.")
        assertTrue(server.interactions.reports.isEmpty())
        server.feed.posts += post
        rule.onNodeWithText("Enviar reporte").performClick()
        toastUntil("Gracias. Revisaremos el contenido.")
        val report = server.interactions.reports.single()
        assertEquals(listOf("publicacion", "${post.id}", "spam", "Vende seguidores"), listOf(report.contentType, "${report.contentId}", report.reason, report.description))
        rule.onNodeWithText("Reportar publicación").assertDoesNotExist()
    }

    @Test
    fun aGuinoGoesToThePostsAuthorWithAMessageOf240CharactersAtMost() {
        seed(2, "Guiño para Beto")
        start("Guiño para Beto")
        rule.onAllNodesWithContentDescription("Enviar guiño").onFirst().performClick()
        rule.waitForText("Guiño para @beto")
        val field = rule.onAllNodes(hasSetTextAction()).onLast()
        field.performTextReplacement("¿Un café?")
        // A longer text is not taken: the field keeps what it had.
        field.performTextReplacement("x".repeat(241))
        rule.waitForText("9/240")
        rule.onNodeWithText("Guiñar").performClick()
        toastUntil("Guiño enviado.")
        val guino = server.interactions.guinos.single()
        assertEquals(listOf(1, 2, "¿Un café?"), listOf(guino.senderId, guino.receiverId, guino.message))
    }

    @Test
    fun aRejectedGuinoGoesAndAnAcceptedOneOpensTheChatWithItsSender() {
        runBlocking {
            TestSession.signIn("beto", "beto123")
            ApiClient.api.sendGuino(recipientId = 1, message = "Hola de Beto")
            TestSession.signIn("carla", "carla123")
            ApiClient.api.sendGuino(recipientId = 1, message = "Hola de Carla")
        }
        start("Beto Ruiz te envió un guiño")
        rule.onNodeWithText("Rechazar").performClick()
        toastUntil("Guiño rechazado.")
        assertEquals("rechazado", server.interactions.guinos.first { it.senderId == 2 }.estado)
        // The next waiting guiño shows at the next poll.
        rule.mainClock.advanceTimeBy(16_000)
        rule.waitForText("Carla Díaz te envió un guiño")
        rule.onNodeWithText("Aceptar").performClick()
        until { server.interactions.guinos.first { it.senderId == 3 }.estado == "aceptado" }
        assertTrue(server.chats.messages.any { it.senderId == 3 && it.receiverId == 1 && it.text == "Hola de Carla" })
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Hola de Carla")).fetchSemanticsNodes().isNotEmpty() && rule.onAllNodes(hasText("te envió un guiño", substring = true)).fetchSemanticsNodes().isEmpty() }
        rule.onAllNodes(hasSetTextAction()).onLast().assertExists()
    }
}
