/*
 * Conversations through MainActivity against the stand-in backend, with a second user acting
 * through the same endpoints from a session of their own: a private chat (queued texts sent in
 * order, the peer's presence and activity, a pushed message with its sound), reopening a chat (the
 * cached history, the draft and the scroll place back before the server answers, the VIP crown),
 * a group chat (messages marked seen, the pinned message, a text that could not be sent), and the
 * realtime listener finishing when the server closes the socket.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.sinfiltro.nativeapp.TestSession.waitForText
import app.sinfiltro.stubs.server.Group
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class ConversationTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val tag = System.nanoTime().toString().takeLast(6)

    /** Another user of the stand-in, posting forms with the session their login opened. */
    internal class Peer(private val origin: String, identifier: String, password: String) {
        private val client = OkHttpClient()
        private val cookie = call("api/v1/login.php", "", "identificador" to identifier, "senha" to password).first

        private fun call(path: String, cookie: String, vararg fields: Pair<String, String>): Pair<String, String> {
            val form = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
            val request = Request.Builder().url(origin + path).header("Cookie", cookie).post(form).build()
            return client.newCall(request).execute().use { (it.header("Set-Cookie")?.substringBefore(';') ?: cookie) to it.body!!.string() }
        }

        fun post(path: String, vararg fields: Pair<String, String>) = call(path, cookie, *fields).second
    }

    /** Opens a conversation from the chats or groups list by a text only its row shows. */
    private fun openFromFeed(list: String, row: String) {
        rule.waitForText(list)
        rule.onNodeWithText(list).performClick()
        rule.waitForText(row)
        rule.onNodeWithText(row).performClick()
    }

    private fun sendText(text: String) {
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(text)
        rule.onNodeWithText("Enviar").performClick()
    }

    private fun shownOutsideTheComposer(text: String) =
        rule.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().size

    @Test
    fun privateChatSendsQueuedTextsInOrderAndShowsThePeersPresenceActivityAndPushedMessage() {
        val server = TestBackend.use()
        val beto = Peer(server.origin, "beto", "beto123")
        beto.post("chat/enviar.php", "receptor_id" to "1", "mensaje" to "Hola Ana $tag")
        beto.post("presencia.php", "accion" to "ping")
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        TestSession.signIn()
        val scenario = TestSession.launch()
        try {
            openFromFeed("Chats", "Hola Ana $tag")
            rule.waitForText("En línea")

            // Two texts sent back to back reach the server in order, and each temporary bubble
            // gives way to its real message.
            sendText("primero $tag")
            sendText("segundo $tag")
            rule.waitUntil(10_000) {
                server.chats.messages.filter { it.senderId == 1 && it.receiverId == 2 }.takeLast(2).map { it.text } ==
                    listOf("primero $tag", "segundo $tag")
            }
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Enviando…")).fetchSemanticsNodes().isEmpty() }
            assertEquals(1, shownOutsideTheComposer("segundo $tag"))

            // The peer's activity and message reach the open chat through the realtime push.
            beto.post("chat.php?usuario=1", "accion" to "estado_actividad", "estado_actividad" to "enviando")
            rule.waitForText("Enviando…", 10_000)
            val before = players.size
            beto.post("chat/enviar.php", "receptor_id" to "1", "mensaje" to "¿Qué tal? $tag")
            rule.waitForText("¿Qué tal? $tag", 10_000)
            rule.waitUntil(5_000) { players.drop(before).any { it.sourceResId == R.raw.notificacion } }
        } finally {
            scenario.close()
            ShadowMediaPlayer.setCreateListener(null)
        }
    }

    @Test
    fun reopenedChatShowsItsCachedHistoryDraftAndScrollPlaceBeforeTheServerAnswers() {
        val server = TestBackend.use()
        val carla = Peer(server.origin, "carla", "carla123")
        (1..20).forEach { carla.post("chat/enviar.php", "receptor_id" to "1", "mensaje" to "carla $tag %02d".format(it)) }
        TestSession.signIn()
        TestSession.launch().use {
            openFromFeed("Chats", "carla $tag 20")
            rule.waitForText("carla $tag 19")
            rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("VIP")).fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("borrador $tag")
            rule.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(hasText("carla $tag 20"))).onLast().performScrollToIndex(0)
            rule.waitForText("carla $tag 01")
        }

        // The thread is answered 3 s late: what shows before then comes from the device.
        var firstAnswerAt = Long.MAX_VALUE
        server.route("chat.php") { call ->
            firstAnswerAt = minOf(firstAnswerAt, System.currentTimeMillis() + 3_000)
            server.chats.thread(call).setHeadersDelay(3, TimeUnit.SECONDS)
        }
        val scenario = TestSession.launch()
        try {
            openFromFeed("Chats", "carla $tag 20")
            rule.waitForText("carla $tag 01", 2_000)
            assertTrue(System.currentTimeMillis() < firstAnswerAt)
            rule.onNodeWithText("carla $tag 01").assertIsDisplayed()
            rule.onAllNodes(hasSetTextAction()).onLast().assert(hasText("borrador $tag"))
        } finally {
            scenario.close()
            server.route("chat.php", server.chats::thread)
        }
    }

    @Test
    fun groupChatMarksOthersMessagesSeenShowsThePinAndGivesBackATextItCouldNotSend() {
        val server = TestBackend.use()
        val group = Group(server.groups.newId(), "Grupo $tag", "", 2, mutableSetOf(1, 2), server.now())
        server.groups.groups += group
        val beto = Peer(server.origin, "beto", "beto123")
        beto.post("chatgrupales/grupo_enviar.php", "grupo_id" to "${group.id}", "mensaje" to "Fijado $tag")
        val pinned = server.chats.messages.last()
        beto.post("chatgrupales/chat_grupos.php?id=${group.id}", "sf_pin_action" to "pin", "mensaje_id" to "${pinned.id}")
        TestSession.signIn()
        TestSession.launch().use {
            openFromFeed("Grupos", "Grupo $tag")
            val banner = hasText("Fijado $tag") and hasAnySibling(hasContentDescription("Mensaje fijado"))
            rule.waitUntil(10_000) { rule.onAllNodes(banner).fetchSemanticsNodes().isNotEmpty() }
            rule.waitUntil(10_000) { pinned.seen }

            // Out of the group, the send is refused: the bubble goes and the text is back in the box.
            group.memberIds -= 1
            sendText("no llega $tag")
            rule.waitForText("No perteneces a este grupo.", 10_000)
            rule.waitUntil(10_000) { shownOutsideTheComposer("no llega $tag") == 0 }
            rule.onAllNodes(hasSetTextAction()).onLast().assert(hasText("no llega $tag"))
            assertFalse(server.chats.messages.any { it.text == "no llega $tag" })
        }
    }

    @Test
    fun realtimeListenerFinishesWhenTheServerClosesTheSocket() {
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry.createUnsafe(this)
        }
        val closed = CompletableDeferred<Unit>()
        val connected = mutableStateOf(true)
        var answeredClose = false
        val socket = object : WebSocket {
            override fun request() = Request.Builder().url("http://127.0.0.1/ws").build()
            override fun queueSize() = 0L
            override fun send(text: String) = false
            override fun send(bytes: ByteString) = false
            override fun close(code: Int, reason: String?) = true.also { answeredClose = true }
            override fun cancel() = Unit
        }
        RealtimeSocketListener(owner, closed, AtomicLong(), Channel(Channel.CONFLATED), connected).onClosing(socket, 1001, "")
        assertTrue(closed.isCompleted)
        assertFalse(connected.value)
        assertTrue(answeredClose)
    }
}
