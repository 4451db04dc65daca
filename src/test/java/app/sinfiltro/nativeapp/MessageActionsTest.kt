/*
 * The conversation's message actions, header menu and private-chat controls through MainActivity
 * against the stand-in backend, with the peer acting through the same endpoints from a session of
 * their own: taps (reply, select and toggle, jump to the quote) and deleting a selection; deleting
 * one message for the user or for both, with the peer's answer either way; ignoring, secret and
 * view-once messages, pins and Guardados; chat requests; a group's deletion, view-once and pin; the
 * header menu's controls (a background of the user's own too), forwarding and an outing.
 */
package app.sinfiltro.nativeapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.sinfiltro.nativeapp.ConversationTest.Peer
import app.sinfiltro.nativeapp.TestSession.waitForText
import app.sinfiltro.stubs.server.Group
import app.sinfiltro.stubs.server.Message
import app.sinfiltro.stubs.server.StubServer
import app.sinfiltro.stubs.server.Upload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class MessageActionsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val tag = System.nanoTime().toString().takeLast(6)

    /** A text of the open conversation (the chat list under it may show the same text). */
    private fun shown(text: String): SemanticsNodeInteraction = rule.onAllNodes(hasText(text) and !hasSetTextAction()).onLast()

    private fun count(text: String) = rule.onAllNodes(hasText(text, substring = true) and !hasSetTextAction()).fetchSemanticsNodes().size

    /** Waits until the conversation no longer shows the text; `elsewhere` counts where the chat list under it shows it. */
    private fun waitGone(text: String, elsewhere: Int = 0) = rule.waitUntil(10_000) { count(text) <= elsewhere }

    private fun open(list: String, row: String) {
        rule.waitForText(list)
        rule.onNodeWithText(list).performClick()
        rule.waitForText(row)
        rule.onAllNodes(hasText(row)).onLast().performClick()
    }

    /** Brings a message of the open conversation (the last list on the page) into view. */
    private fun scrollTo(text: String) {
        rule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text))
    }

    /** Long-presses a message and picks one of its actions. */
    private fun act(text: String, action: String) {
        rule.waitUntil(15_000) { runCatching { scrollTo(text) }.isSuccess }
        shown(text).performSemanticsAction(SemanticsActions.OnLongClick)
        rule.waitForText(action)
        rule.onNodeWithText(action).performClick()
    }

    private fun menu(entry: String) {
        rule.onNodeWithContentDescription("Opciones del chat").performClick()
        rule.waitForText(entry)
        // The menu's popup takes its entries by their click action.
        rule.onAllNodes(hasText(entry)).onLast().performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Starts the two users' private chat afresh (no messages, controls or block, and no history or
     * scroll place kept on the device), so each test sees only its own.
     */
    private fun StubServer.freshChat(a: Int, b: Int) {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("sf_conversation_history", Context.MODE_PRIVATE).edit().clear().commit()
        chats.messages.removeAll { it.groupId == 0 && setOf(it.senderId, it.receiverId) == setOf(a, b) }
        listOf(chatActions.modes, chatActions.confidential).forEach { it.remove(setOf(a, b)) }
        profile.blocks.remove(a to b)
    }

    private fun StubServer.message(from: Int, to: Int, text: String, group: Int = 0, once: Boolean = false, type: String = "texto", file: String? = null) =
        Message(chats.newMessageId(), from, to, group, text, type, "", now(), file = file, once = once).also { chats.messages += it }

    @Test
    fun tapsReplySelectToggleAndJumpToTheQuoteAndASelectionIsDeletedForTheUser() {
        val server = TestBackend.use()
        server.freshChat(1, 2)
        val origin = server.message(2, 1, "origen $tag")
        (1..18).forEach { server.message(2, 1, "relleno $tag %02d".format(it)) }
        TestSession.signIn()
        TestSession.launch().use {
            open("Chats", "relleno $tag 18")
            rule.waitUntil(10_000) { count("relleno $tag") >= 3 }
            rule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(0)
            rule.waitForText("origen $tag")
            shown("origen $tag").performClick()
            rule.waitForText("Respondiendo a")
            rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("respuesta $tag")
            rule.onNodeWithText("Enviar").performClick()
            rule.waitUntil(10_000) { server.chats.messages.any { it.text == "respuesta $tag" && it.replyId == origin.id } }
            rule.waitForText("↪ origen $tag")
            shown("↪ origen $tag").performClick()
            rule.waitUntil(5_000) { runCatching { shown("origen $tag").assertIsDisplayed() }.isSuccess }

            // A long press opens the actions; "Seleccionar" starts the selection, taps toggle it.
            act("relleno $tag 01", "Seleccionar")
            rule.waitForText("1 seleccionados")
            shown("relleno $tag 02").performClick()
            rule.waitForText("2 seleccionados")
            shown("relleno $tag 02").performClick()
            rule.waitForText("1 seleccionados")
            shown("relleno $tag 02").performClick()
            rule.waitForText("2 seleccionados")
            rule.onNodeWithContentDescription("Eliminar seleccionados").performClick()
            rule.onNodeWithText("Eliminar").performClick()
            rule.waitForText("2 mensajes eliminados.")
            waitGone("relleno $tag 01")
            assertEquals(0, count("relleno $tag 02"))
            // Deleted for the user alone: the peer keeps both.
            assertEquals(2, server.chats.messages.count { it.text == "relleno $tag 01" || it.text == "relleno $tag 02" })
        }
    }

    @Test
    fun oneMessageIsDeletedForTheUserOrForBothWhenThePeerAccepts() {
        val server = TestBackend.use()
        val beto = Peer(server.origin, "beto", "beto123")
        server.freshChat(1, 2)
        val mine = server.message(1, 2, "mío $tag")
        val theirs = server.message(2, 1, "de beto $tag")
        val askedOf = server.message(1, 2, "pedido $tag")
        TestSession.signIn()
        TestSession.launch().use {
            open("Chats", "pedido $tag")
            act("mío $tag", "Eliminar")
            rule.waitForText("Eliminar para mí")
            rule.onNodeWithText("Eliminar para mí").performClick()
            waitGone("mío $tag")
            assertTrue(server.chats.messages.contains(mine))

            // The peer's message can't go for both at once: the peer is asked, and their yes removes it.
            act("de beto $tag", "Eliminar")
            rule.onNodeWithText("Eliminar para ambos").performClick()
            rule.waitForText("Solicitud enviada al otro usuario.")
            rule.waitForText("eliminación pendiente")
            val request = server.chatActions.deletionRequests.last { it.messageId == theirs.id }
            beto.post("chat.php?usuario=1", "accion" to "responder_solicitud_eliminacion", "respuesta" to "aceptar", "solicitud_id" to "${request.id}")
            waitGone("de beto $tag")
            assertFalse(server.chats.messages.contains(theirs))

            // The peer asks the same of the user's message; accepting plays the animation and removes it on both sides.
            beto.post("chat.php?usuario=1", "accion" to "eliminar_mensaje", "mensaje_id" to "${askedOf.id}", "destino" to "para_ambos")
            rule.waitForText("Aceptar eliminación", 10_000)
            rule.onNodeWithText("Aceptar eliminación").performClick()
            waitGone("pedido $tag", elsewhere = 1)
            assertFalse(server.chats.messages.contains(askedOf))
        }
    }

    @Test
    fun ignoredSecretViewOncePinnedAndSavedMessagesOfAPrivateChat() {
        val server = TestBackend.use()
        val beto = Peer(server.origin, "beto", "beto123")
        server.freshChat(1, 2)
        server.message(2, 1, "ignorable $tag")
        beto.post("chat/enviar.php", "receptor_id" to "1", "mensaje" to "secreto $tag", "modo_chat" to "secreto")
        val file = server.media.put("chat", Upload("foto.png", "image/png", byteArrayOf(1, 2, 3)))
        val once = server.message(2, 1, "", once = true, type = "imagen", file = file)
        val pinned = server.message(2, 1, "para fijar $tag")
        TestSession.signIn()
        TestSession.launch().use {
            open("Chats", "para fijar $tag")
            act("ignorable $tag", "Ignorar")
            waitGone("ignorable $tag")

            // Pinned: the banner shows it too, over the list and its row in the chat list.
            act("para fijar $tag", "Fijar")
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("para fijar $tag")).fetchSemanticsNodes().size >= 3 }
            act("para fijar $tag", "Guardar")
            rule.waitUntil(15_000) { server.saved.byUser[1].orEmpty().any { it.messageId == pinned.id } }
            rule.waitForText("Mensaje guardado correctamente.")

            // A secret shows its text once, from the server, then goes.
            scrollTo("Mensaje secreto · toca para revelar")
            rule.onAllNodes(hasText("Mensaje secreto · toca para revelar")).onLast().performClick()
            rule.waitUntil(10_000) { server.chats.messages.none { it.text == "secreto $tag" } }

            // View once: the first open shows it, the second is refused.
            scrollTo("Ver una vez")
            // The last row may lie under the composer: its button is taken by its click action.
            rule.onAllNodes(hasText("Ver una vez")).onLast().performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForText("Contenido de una sola vista")
            rule.onNodeWithText("Cerrar").performClick()
            // A refresh the socket asked for earlier clears the screen's notice, so the refused
            // second open is tapped until its notice stays.
            rule.waitUntil(15_000) {
                rule.onAllNodes(hasText("Ver una vez")).onLast().performSemanticsAction(SemanticsActions.OnClick)
                runCatching { rule.waitForText("Este contenido ya fue abierto o no está disponible.", 1_000) }.isSuccess
            }
            assertTrue(once in server.chats.messages)
        }
    }

    @Test
    fun chatRequestsAreAcceptedOrRejected() {
        val server = TestBackend.use()
        server.freshChat(1, 3)
        server.freshChat(2, 3)
        Peer(server.origin, "carla", "carla123").post("chat/enviar.php", "receptor_id" to "1", "mensaje" to "hola ana $tag")
        Peer(server.origin, "beto", "beto123").post("chat/enviar.php", "receptor_id" to "3", "mensaje" to "hola carla $tag")
        TestSession.signIn()
        TestSession.launch().use {
            open("Chats", "hola ana $tag")
            rule.waitForText("Quiere chatear contigo.")
            rule.onNodeWithText("Aceptar").performClick()
            waitGone("Quiere chatear contigo.")
        }
        TestSession.signIn("carla", "carla123")
        TestSession.launch().use {
            open("Chats", "hola carla $tag")
            rule.waitForText("Quiere chatear contigo.")
            rule.onNodeWithText("Rechazar").performClick()
            waitGone("Quiere chatear contigo.")
            // Answered once: a second answer is refused by the server.
            val again = Peer(server.origin, "carla", "carla123").post("chat.php?usuario=2", "accion" to "responder_solicitud_chat", "decision" to "aceptar")
            assertTrue(again.contains("\"ok\":false"))
        }
    }

    @Test
    fun groupMessagesAreDeletedOpenedOnceAndPinned() {
        val server = TestBackend.use()
        val group = Group(server.groups.newId(), "Grupo acciones $tag", "", 2, mutableSetOf(1, 2), server.now())
        server.groups.groups += group
        val own = server.message(1, 0, "mío del grupo $tag", group.id)
        server.message(2, 0, "de beto en grupo $tag", group.id)
        server.message(2, 0, "una vez $tag", group.id, once = true)
        TestSession.signIn()
        // The group goes after, so the groups list other classes open stays short.
        try { TestSession.launch().use {
            open("Grupos", "Grupo acciones $tag")
            act("de beto en grupo $tag", "Fijar")
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("de beto en grupo $tag")).fetchSemanticsNodes().size >= 2 }

            // Only the author (or the group's creator) may delete: the other's message stays.
            act("de beto en grupo $tag", "Eliminar")
            rule.onAllNodes(hasText("Eliminar")).onLast().performClick()
            rule.waitForText("Se eliminaron 0; 1 no se pudieron eliminar.")
            act("mío del grupo $tag", "Eliminar")
            rule.onAllNodes(hasText("Eliminar")).onLast().performClick()
            waitGone("mío del grupo $tag")
            assertFalse(own in server.chats.messages)

            rule.onAllNodes(hasText("Ver una vez")).onLast().performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForText("Contenido de una sola vista")
            rule.onNode(hasText("una vez $tag") and hasAnySibling(hasText("Contenido de una sola vista"))).assertExists()
            rule.onNodeWithText("Cerrar").performClick()
            // A refresh the socket asked for earlier clears the screen's notice, so the refused
            // second open is tapped until its notice stays.
            rule.waitUntil(15_000) {
                rule.onAllNodes(hasText("Ver una vez")).onLast().performSemanticsAction(SemanticsActions.OnClick)
                runCatching { rule.waitForText("Este contenido ya fue abierto o no está disponible.", 1_000) }.isSuccess
            }
        } } finally { server.groups.groups.remove(group) }
    }

    @Test
    fun headerMenuControlsForwardingAndAnOuting() {
        val server = TestBackend.use()
        val beto = Peer(server.origin, "beto", "beto123")
        server.freshChat(1, 2)
        server.message(1, 2, "para reenviar $tag")
        beto.post("chat/enviar.php", "receptor_id" to "1", "mensaje" to "hola $tag")
        TestSession.signIn()
        // The chat is left as found (no mode, block or confidential word), as other classes use it.
        try { TestSession.launch().use {
            open("Chats", "hola $tag")
            act("para reenviar $tag", "Reenviar")
            // Carla's row of the dialog (the chat list under it may show her too).
            val carla = hasText("Carla Díaz") and hasAnyChild(isToggleable())
            // Every user is a recipient, so her row may lie past the dialog's list end at first.
            rule.waitUntil(10_000) { runCatching { rule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(carla) }.isSuccess }
            rule.onNode(carla).performClick()
            rule.onAllNodes(hasText("Enviar")).onLast().performClick()
            rule.waitForText("Mensaje compartido con 1.")
            assertTrue(server.chats.messages.any { it.text == "para reenviar $tag" && it.senderId == 1 && it.receiverId == 3 })

            menu("Sin democracia")
            rule.waitForText("Modo de eliminación: sin democracia.", 10_000)
            assertEquals("sin_democracia", server.chatActions.modes[setOf(1, 2)])

            menu("Silenciar notificaciones")
            val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("sf_chat_backgrounds", Context.MODE_PRIVATE)
            rule.waitUntil(5_000) { prefs.getBoolean("mute_private_2", false) }

            // A background of the user's own shows behind the messages until it is reset.
            menu("Fondo del chat")
            rule.waitForText("Elegir imagen")
            rule.onNodeWithText("Elegir imagen").performSemanticsAction(SemanticsActions.OnClick)
            val picture = Uri.parse("content://app.sinfiltro.test/fondo")
            it.onActivity { activity ->
                val png = ByteArrayOutputStream().also { out -> Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out) }
                shadowOf(activity.contentResolver).registerInputStreamSupplier(picture) { ByteArrayInputStream(png.toByteArray()) }
                shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picture))
            }
            rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Fondo del chat")).fetchSemanticsNodes().isNotEmpty() }
            menu("Fondo del chat")
            rule.waitForText("Restablecer fondo")
            rule.onNodeWithText("Restablecer fondo").performSemanticsAction(SemanticsActions.OnClick)
            rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Fondo del chat")).fetchSemanticsNodes().isEmpty() }
            assertNull(prefs.getString("bg_u1_chat2", null))
            rule.onAllNodes(hasText("Cerrar")).onLast().performSemanticsAction(SemanticsActions.OnClick)
            rule.waitUntil(5_000) { count("Restablecer fondo") == 0 }

            // A secret-mode text reaches the peer hidden.
            menu("Secreto")
            rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("modo secreto $tag")
            rule.onNodeWithText("Enviar").performClick()
            rule.waitUntil(10_000) { server.chats.messages.any { it.text == "modo secreto $tag" && it.mode == "secreto" } }

            // Confidential: activated with a word, unlocked by writing it, locked again by a new activation.
            menu("Confidencial")
            rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("fresa")
            rule.onNodeWithText("Activar").performClick()
            rule.waitForText("Modo confidencial: escribe la palabra para desbloquear", 10_000)
            // The word goes in the composer once the dialog's own field is gone.
            rule.waitUntil(10_000) { count("Activar") == 0 }
            rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("fresa")
            rule.onNodeWithText("Enviar").performClick()
            rule.waitForText("Modo confidencial: desbloqueado", 10_000)
            beto.post("chat/confidencial.php", "accion" to "activar", "usuario" to "1", "palabra" to "limón")
            rule.waitForText("Modo confidencial: escribe la palabra para desbloquear", 10_000)

            rule.onNodeWithContentDescription("Programar salida").performClick()
            rule.onNode(hasSetTextAction() and hasText("Nombre de la salida")).performTextReplacement("Cena $tag")
            rule.onNode(hasSetTextAction() and hasText("Fecha (AAAA-MM-DD)")).performTextReplacement("2026-12-24")
            rule.onNode(hasSetTextAction() and hasText("Hora (HH:MM)")).performTextReplacement("21:30")
            rule.onNodeWithText("Programar").performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForText("Salida: Cena $tag · 2026-12-24 21:30 · recordatorio 1 h antes", 10_000)

            menu("Bloquear usuario")
            rule.waitForText("Usuario bloqueado.")
            assertTrue((1 to 2) in server.profile.blocks)

            menu("Eliminar chat para ambos")
            rule.onAllNodes(hasText("Eliminar")).onLast().performClick()
            rule.waitForText("Chat eliminado para ambos.")
            assertTrue(server.chats.messages.none { it.groupId == 0 && setOf(it.senderId, it.receiverId) == setOf(1, 2) })
        } } finally { server.freshChat(1, 2) }
    }
}
