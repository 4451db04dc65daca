/*
 * The private chat list and saved messages through MainActivity, signed in as beto: the list
 * (last message, unread count, search, opening a conversation), the chat options (pin kept first
 * across reloads, mark read, delete, a failure shown in the panel), the saved messages (note,
 * remove, open the conversation) and both lists shown from their offline copies when the server
 * can't be reached. Messages to beto are put straight on the stand-in server, each tagged with
 * the test's own mark.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.sinfiltro.nativeapp.TestSession.waitForText
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.stubs.server.Message
import app.sinfiltro.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server: StubServer = TestBackend.use()
    private val mark = System.nanoTime().toString().takeLast(6)

    private fun receive(fromUserId: Int, text: String): Message =
        Message(id = server.chats.newMessageId(), senderId = fromUserId, receiverId = BETO, groupId = 0, text = "$text $mark", type = "texto", font = "", date = server.now())
            .also { server.chats.messages += it }

    private fun openChats(): ActivityScenario<MainActivity> {
        TestSession.signIn("beto", "beto123")
        val scenario = TestSession.launch()
        rule.waitForText("¿Alguien para un café esta tarde?")
        rule.onNodeWithText("Chats").performClick()
        rule.waitForText("Buscar chats")
        return scenario
    }

    private fun top(text: String) = rule.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot.top

    private fun longPress(text: String) {
        rule.onNodeWithText(text, substring = true).performTouchInput { longClick() }
        rule.waitForText("Opciones del chat")
    }

    @Test
    fun chatListShowsLastMessageAndUnreadSearchesAndOpensTheConversation() {
        receive(CARLA, "Hola Beto")
        val last = receive(CARLA, "¿Vienes hoy?")
        receive(DANI, "Mensaje de Dani")
        openChats()
        rule.waitForText("¿Vienes hoy? $mark")
        rule.onNodeWithText("Hola Beto $mark").assertDoesNotExist()
        rule.waitForText("Mensaje de Dani $mark")
        // Dani wrote last, so Dani's chat comes first.
        assertTrue(top("Mensaje de Dani $mark") < top("¿Vienes hoy? $mark"))
        rule.onNode(hasSetTextAction() and hasText("Buscar chats")).performTextReplacement("carla")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Mensaje de Dani $mark")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("¿Vienes hoy? $mark").assertExists()
        rule.onNodeWithText("¿Vienes hoy? $mark").performClick()
        // The conversation opened is Carla's: reading it marks her messages seen.
        rule.waitUntil(10_000) { last.seen }
    }

    @Test
    fun chatOptionsPinMarkReadAndDeleteAndAFailureShowsInThePanel() {
        val fromCarla = receive(CARLA, "Carla pregunta")
        receive(DANI, "Dani saluda")
        openChats()
        rule.waitForText("Dani saluda $mark")
        rule.waitForText("Carla pregunta $mark")
        assertTrue(top("Dani saluda $mark") < top("Carla pregunta $mark"))

        longPress("Carla pregunta $mark")
        rule.onNodeWithText("Fijar chat").performClick()
        rule.waitUntil(10_000) { top("Carla pregunta $mark") < top("Dani saluda $mark") }
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("sf_native_chats_$BETO", Context.MODE_PRIVATE)
        assertEquals(setOf("$CARLA"), prefs.getStringSet("pinned_chats", null))

        // A newer message from Dani, then a reload: the pinned chat stays first.
        receive(DANI, "Dani insiste")
        longPress("Carla pregunta $mark")
        rule.onNodeWithText("Marcar leído").performClick()
        rule.waitForText("Dani insiste $mark")
        assertTrue(fromCarla.seen)
        assertTrue(top("Carla pregunta $mark") < top("Dani insiste $mark"))

        longPress("Dani insiste $mark")
        rule.onNodeWithText("Eliminar chat e historial").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Dani insiste $mark")).fetchSemanticsNodes().isEmpty() }
        assertFalse(runBlocking { ApiClient.api.nativeChats() }.chats.any { it.id == DANI })

        // The chat is deleted elsewhere while its panel is open: the server's refusal shows in red
        // and the panel stays.
        longPress("Carla pregunta $mark")
        runBlocking { ApiClient.api.chatIndexAction("eliminar_chat", CARLA) }
        rule.onNodeWithText("Marcar leído").performClick()
        rule.waitForText("Chat no encontrado.")
        rule.onNodeWithText("Opciones del chat").assertExists()
    }

    @Test
    fun savedMessagesNoteRemoveAndOpenConversation() {
        val kept = receive(CARLA, "Para guardar")
        val scenario = openChats()
        runBlocking { ApiClient.api.saveChatMessage(sourceType = "privado", sourceId = kept.id) }
        rule.onNodeWithText("Guardados").performClick()
        // The kept message shows with its author.
        rule.waitForText("Carla Díaz ·")

        // A blank note is refused by the server, and its message shows.
        rule.onNodeWithText("Guardar").performClick()
        rule.waitForText("Escribe algo para guardar.")
        rule.onNode(hasSetTextAction() and hasText("Nota personal")).performTextReplacement("Nota $mark")
        rule.onNodeWithText("Guardar").performClick()
        val note = hasText("Nota $mark") and !hasSetTextAction()
        rule.waitUntil(10_000) { rule.onAllNodes(note).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(server.saved.byUser[BETO].orEmpty().any { it.clase == "personal" && it.text == "Nota $mark" })
        rule.onNodeWithText("Escribe algo para guardar.").assertDoesNotExist()

        rule.onNode(hasText("Quitar") and hasParent(hasText("Nota $mark"))).performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(note).fetchSemanticsNodes().isEmpty() }
        assertFalse(server.saved.byUser[BETO].orEmpty().any { it.text == "Nota $mark" })

        // The kept message opens Carla's conversation, which marks it seen.
        rule.onNodeWithText("Carla Díaz ·", substring = true).performClick()
        rule.waitUntil(10_000) { kept.seen }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        val keptRow = hasText("Carla Díaz ·", substring = true)
        rule.onNode(hasText("Quitar") and hasParent(keptRow)).performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(keptRow).fetchSemanticsNodes().isEmpty() }
        assertFalse(server.saved.byUser[BETO].orEmpty().any { it.messageId == kept.id })
        assertFalse(ApiClient.cachedSavedMessages().any { it.mensaje_id == kept.id })
    }

    @Test
    fun bothListsShowTheirOfflineCopyWhenTheServerCannotBeReached() {
        receive(CARLA, "Antes de quedarme sin red")
        val scenario = openChats()
        rule.waitForText("Antes de quedarme sin red $mark")
        runBlocking { ApiClient.api.createPersonalSavedNote(content = "Nota sin red $mark") }
        rule.onNodeWithText("Guardados").performClick()
        rule.waitForText("Nota sin red $mark")
        scenario.close()

        System.setProperty("sinfiltro.origin", "http://127.0.0.1:9/")
        try {
            val offline = TestSession.launch()
            rule.waitForText("Chats")
            rule.onNodeWithText("Chats").performClick()
            rule.waitForText("Antes de quedarme sin red $mark")
            rule.onNodeWithText("Guardados").performClick()
            rule.waitForText("Nota sin red $mark")
            offline.close()
        } finally {
            TestBackend.use()
        }
    }

    private companion object {
        const val BETO = 2
        const val CARLA = 3
        const val DANI = 4
    }
}
