/*
 * Chat attachments through MainActivity against the stand-in backend: a photo picked in a private
 * chat goes up as chat/enviar.php multipart and shows with its type badge, then the full-screen
 * viewer swipes between the thread's photos; a photo taken with the camera (through the
 * FileProvider) goes up as view-once; a photo sent in a group goes through grupo_subir.php,
 * and an HTML + CSS message from the group menu is stored and drawn; a font picked for the text goes
 * with it, and font blocks (escaped ones too), links and mentions show formatted; a sticker message shows, plays its
 * sound once and opens its preview. Font files keep a safe name, one under 512 bytes is rejected,
 * and none comes from an address the font catalogue doesn't name.
 */
package app.sinfiltro.nativeapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.sinfiltro.nativeapp.TestSession.waitForText
import app.sinfiltro.stubs.server.Message
import app.sinfiltro.stubs.server.StubServer
import app.sinfiltro.stubs.server.Upload
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
class AttachmentsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val tag = System.nanoTime().toString().takeLast(6)

    private fun png(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(IntArray(32 * 32) { color }, 32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun StubServer.freshChat(a: Int, b: Int) {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("sf_conversation_history", Context.MODE_PRIVATE).edit().clear().commit()
        chats.messages.removeAll { it.groupId == 0 && setOf(it.senderId, it.receiverId) == setOf(a, b) }
    }

    /** Opens a conversation by a text only its row in the list shows (the feed under it shows names too). */
    private fun open(list: String, row: String) {
        rule.waitForText(list)
        rule.onNodeWithText(list).performClick()
        rule.waitForText(row)
        rule.onAllNodes(hasText(row, substring = true)).onLast().performClick()
    }

    /** Taps "Adjuntar" and answers the system picker with a content uri named `name` holding `bytes`. */
    private fun attach(scenario: ActivityScenario<MainActivity>, name: String, bytes: ByteArray) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Adjuntar")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Adjuntar").performClick()
        rule.waitForIdle()
        val uri = Uri.parse("content://app.sinfiltro.test/$tag/$name")
        scenario.onActivity { activity ->
            shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        }
        rule.waitForText("Adjunto: $name")
        rule.onNodeWithText("Enviar adjunto").performClick()
    }

    @Test
    fun privatePhotoGoesUpWithItsBadgeAndTheViewerSwipesBetweenTheThreadsPhotos() {
        val server = TestBackend.use()
        server.freshChat(1, 2)
        val earlier = Message(
            server.chats.newMessageId(), 2, 1, 0, "mira $tag", "imagen", "", server.now(),
            file = server.media.put("chat", Upload("a.png", "image/png", png(0xFF1E88E5.toInt()))),
        ).also { server.chats.messages += it }
        TestSession.signIn()
        try { TestSession.launch().use { scenario ->
            open("Chats", "mira $tag")
            val photo = png(0xFFE53935.toInt())
            attach(scenario, "foto_$tag.png", photo)
            rule.waitUntil(15_000) { server.chats.messages.any { it.senderId == 1 && it.receiverId == 2 && it.file != null } }
            val sent = server.chats.messages.last { it.senderId == 1 && it.receiverId == 2 }
            assertEquals("imagen", sent.type)
            assertTrue(server.media.bytes(sent.file!!)!!.contentEquals(photo))
            // The queue is done: no attachment waits over the composer.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Adjunto:", substring = true)).fetchSemanticsNodes().isEmpty() }
            rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Foto ${sent.id}")).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(2, rule.onAllNodes(hasText("FOTO")).fetchSemanticsNodes().size)

            // The photo just sent opens full screen; a swipe to the right shows the earlier one.
            rule.onAllNodes(hasContentDescription("Foto ${sent.id}")).onFirst().performClick()
            rule.waitForText("2 / 2")
            // Under load a swipe may not register: it is repeated until the earlier photo's page shows.
            rule.waitUntil(15_000) {
                runCatching { rule.onAllNodes(hasContentDescription("Foto ${sent.id}")).onLast().performTouchInput { swipeRight() } }
                rule.onAllNodes(hasText("1 / 2")).fetchSemanticsNodes().isNotEmpty()
            }
            rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Foto ${earlier.id}")).fetchSemanticsNodes().size > 1 }
            rule.onAllNodes(hasText("Cerrar")).onLast().performClick()
        } } finally { server.freshChat(1, 2) }
    }

    @Test
    fun aPhotoTakenWithTheCameraGoesUpAsViewOnce() {
        val server = TestBackend.use()
        server.freshChat(1, 2)
        server.chats.messages += Message(server.chats.newMessageId(), 2, 1, 0, "una vez $tag", "texto", "", server.now())
        TestSession.signIn()
        val photo = png(0xFFFDD835.toInt())
        try { TestSession.launch().use { scenario ->
            open("Chats", "una vez $tag")
            // The camera is allowed; the camera app writes the photo where it is told.
            scenario.onActivity { shadowOf(it.application).grantPermissions(Manifest.permission.CAMERA) }
            for (entry in listOf("Medios: ver una vez", "Tomar foto")) {
                rule.onNodeWithContentDescription("Opciones del chat").performClick()
                rule.waitForText(entry)
                rule.onAllNodes(hasText(entry)).onLast().performSemanticsAction(SemanticsActions.OnClick)
                rule.waitForIdle()
            }
            scenario.onActivity { activity ->
                val capture = shadowOf(activity).nextStartedActivityForResult.intent
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
                val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                activity.contentResolver.openOutputStream(output)!!.use { it.write(photo) }
                shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
            }
            rule.waitForText("· ver una vez")
            rule.onNodeWithText("Enviar adjunto").performClick()
            rule.waitUntil(15_000) { server.chats.messages.any { it.senderId == 1 && it.receiverId == 2 && it.file != null } }
            val sent = server.chats.messages.last { it.senderId == 1 && it.receiverId == 2 }
            assertTrue(sent.once)
            assertEquals("imagen", sent.type)
            assertTrue(server.media.bytes(sent.file!!)!!.contentEquals(photo))
        } } finally { server.freshChat(1, 2) }
    }

    @Test
    fun groupPhotoGoesThroughGrupoSubirAndAnHtmlMessageIsSentAndDrawn() {
        val server = TestBackend.use()
        val before = server.chats.newMessageId()
        TestSession.signIn()
        // The seeded group gets its messages of this test removed at the end.
        try { TestSession.launch().use { scenario ->
            open("Grupos", "Amigos de Sin/Filtro")
            attach(scenario, "grupo_$tag.png", png(0xFF43A047.toInt()))
            rule.waitUntil(15_000) { server.chats.messages.any { it.groupId == 1 && it.senderId == 1 && it.id > before && it.file.orEmpty().contains("chat_grupos") } }
            val photo = server.chats.messages.last { it.groupId == 1 && it.senderId == 1 && it.file != null }
            assertEquals("imagen", photo.type)
            // The queue is done: no attachment waits over the composer.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Adjunto:", substring = true)).fetchSemanticsNodes().isEmpty() }
            rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Foto ${photo.id}")).fetchSemanticsNodes().isNotEmpty() }

            rule.onNodeWithContentDescription("Opciones del chat").performClick()
            rule.waitForText("Crear HTML + CSS")
            rule.onAllNodes(hasText("Crear HTML + CSS")).onLast().performSemanticsAction(SemanticsActions.OnClick)
            rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText("CSS")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasSetTextAction() and hasText("HTML")).performTextReplacement("<b>hola $tag</b>")
            rule.onNode(hasSetTextAction() and hasText("CSS")).performTextReplacement("b { color: red; }")
            rule.onAllNodes(hasText("Publicar")).onLast().performClick()
            rule.waitUntil(15_000) { server.chats.messages.any { it.groupId == 1 && it.type == "html" && it.text.endsWith("<b>hola $tag</b>") } }
            assertEquals("<style>b { color: red; }</style><b>hola $tag</b>", server.chats.messages.last { it.type == "html" }.text)
            rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Mensaje HTML")).fetchSemanticsNodes().isNotEmpty() }
        } } finally { server.chats.messages.removeAll { it.groupId == 1 && it.id > before } }
    }

    @Test
    fun aPickedFontGoesWithTheTextAndFontBlocksLinksAndMentionsShowFormatted() {
        val server = TestBackend.use()
        server.freshChat(1, 3)
        server.chatExtras.fontFiles["escapada$tag.ttf"] = server.chatExtras.fontFiles.getValue("moderna.ttf")
        server.chats.messages += Message(server.chats.newMessageId(), 3, 1, 0, "&lt;f=escapada$tag.ttf&gt;escapado $tag&lt;/f&gt;", "texto", "", server.now())
        server.chats.messages += Message(server.chats.newMessageId(), 3, 1, 0, "<f=Clásica>hola $tag</f> @ana mira https://sinfiltro.example/x", "texto", "", server.now())
        TestSession.signIn()
        try { TestSession.launch().use {
            open("Chats", "hola $tag</f>")
            // The font blocks' tags never show; the text they hold does, and an escaped block's
            // font loads as a plain one's does.
            rule.waitForText("hola $tag @ana mira https://sinfiltro.example/x")
            rule.waitForText("escapado $tag")
            val escapedFont = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "sf_fonts/escapada$tag.ttf")
            rule.waitUntil(15_000) { escapedFont.length() > 512 }
            rule.onNodeWithContentDescription("Fuente").performClick()
            rule.waitForText("Moderna")
            rule.onNodeWithText("Moderna").performClick()
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Elige una fuente")).fetchSemanticsNodes().isEmpty() }
            rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("con fuente $tag")
            rule.onNodeWithText("Enviar").performClick()
            rule.waitUntil(15_000) { server.chats.messages.any { it.text == "con fuente $tag" } }
            assertEquals("moderna.ttf", server.chats.messages.last { it.text == "con fuente $tag" }.font)
        } } finally { server.freshChat(1, 3) }
    }

    @Test
    fun aStickerMessageShowsPlaysItsSoundOnceAndOpensItsPreview() {
        val server = TestBackend.use()
        server.freshChat(1, 3)
        // The SFS1 container: header, index, image, then the sound (a quarter second of silent MP3 frames).
        val image = png(0xFF8E24AA.toInt())
        val sound = ByteArray(417 * 10).also { bytes -> (0 until 10).forEach { bytes[it * 417] = -1; bytes[it * 417 + 1] = -5; bytes[it * 417 + 2] = -112; bytes[it * 417 + 3] = -64 } }
        val index = "{\"v\":1}".toByteArray()
        val container = ByteBuffer.allocate(16).put("SFS1".toByteArray()).putInt(index.size).putInt(image.size).putInt(sound.size).array() + index + image + sound
        val sticker = Message(
            server.chats.newMessageId(), 3, 1, 0, "", "sticker", "", server.now(),
            file = server.media.putProtected("stickers", Upload("s_$tag.webp", "image/webp", container)),
        ).also { server.chats.messages += it }
        server.chats.messages += Message(server.chats.newMessageId(), 3, 1, 0, "sticker $tag", "texto", "", server.now())
        val played = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("sf_sticker_playback", Context.MODE_PRIVATE)
        TestSession.signIn()
        try { TestSession.launch().use {
            open("Chats", "sticker $tag")
            rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription("Sticker ${sticker.id}")).fetchSemanticsNodes().isNotEmpty() }
            // Its sound plays once; its end marks the sticker played.
            // The player keeps the device's clock, which the test moves on while it waits.
            rule.waitUntil(20_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                played.getBoolean("sticker_played_${sticker.file}", false)
            }
            rule.onNodeWithContentDescription("Sticker ${sticker.id}").performClick()
            rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription("Vista previa del sticker")).fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodes(hasText("Cerrar")).onLast().performClick()
        } } finally { server.freshChat(1, 3) }
    }

    @Test
    fun fontFilesAreStoredUnderASafeNameOneUnder512BytesIsRejectedAndNoOtherAddressIsFetched() {
        val server = TestBackend.use()
        TestSession.signIn()
        val context = ApplicationProvider.getApplicationContext<Context>()
        server.chatExtras.fontFiles["rota+$tag.ttf"] = { ByteArray(400) }
        server.chatExtras.fontFiles["nueva+$tag.ttf"] = server.chatExtras.fontFiles.getValue("moderna.ttf")
        // A full address the catalogue doesn't name is not fetched: a message's key may be anyone's.
        var fetched = false
        server.chatExtras.fontFiles["ajena$tag.ttf"] = { fetched = true; server.chatExtras.fontFiles.getValue("moderna.ttf")() }
        runBlocking {
            assertNull(NativeChatFontManager.loadFontFamily(context, "rota+$tag.ttf"))
            assertNotNull(NativeChatFontManager.loadFontFamily(context, "nueva+$tag.ttf"))
            assertNull(NativeChatFontManager.loadFontFamily(context, server.origin + "fuentes/ajena$tag.ttf"))
        }
        assertFalse(fetched)
        assertTrue(File(context.filesDir, "sf_fonts/nueva_$tag.ttf").length() > 512)
        assertFalse(File(context.filesDir, "sf_fonts/rota_$tag.ttf").exists())
    }
}
