/*
 * The sticker library through the composer's sticker picker, against the stand-in backend: gallery
 * pictures become 512×512 stickers without their white background in a pack synced to
 * api/v1/stickers.php (one over 100 KB after compression is refused with its reason), a sticker is
 * sent into the chat and shows there, and one is removed from the pack on both sides; a pack
 * shared by link opens its preview from the chat, is imported and shows in the picker, whose search
 * finds the published packs; in a group a sticker goes up through grupo_subir.php.
 */
package app.sinfiltro.nativeapp

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.sinfiltro.nativeapp.TestSession.waitForText
import app.sinfiltro.stubs.server.Message
import app.sinfiltro.stubs.server.StickerPack
import app.sinfiltro.stubs.server.StubServer
import app.sinfiltro.stubs.server.Upload
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Each test takes the shared server from TestBackend.use and clears its sticker packs and the
 * direct messages between users 1 and 3 with fresh. It then seeds what it needs, signs in,
 * launches MainActivity and drives the sticker picker. Finally it checks the server's collections
 * and the device's files. A finally block calls fresh again, so later tests start empty. Gallery
 * picks are faked through Robolectric shadows: each content URI gets an input-stream supplier, and
 * the picker's pending activity-for-result receives a result. NATIVE graphics mode lets Bitmap
 * encode and decode real pixels, which the size and transparency checks need.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StickersTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The last six digits of nanoTime make message texts, URIs, pack names and tokens unique per
     * run, so rows left by other runs on the same server can't match. For example, 1234567890123
     * gives "890123".
     */
    private val tag = System.nanoTime().toString().takeLast(6)
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Builds a square ARGB picture: index it maps to x = it % width and y = it / width, so with
     * width 300, index 301 is pixel (1, 1). PNG is lossless, so the quality of 100 is ignored.
     */
    private fun png(width: Int, pixel: (Int, Int) -> Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(IntArray(width * width) { pixel(it % width, it / width) }, width, width, Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** A fresh start: no packs on the device or on the server, no messages between ana and carla. */
    private fun StubServer.fresh() {
        // commit writes synchronously, so the clear is done before the app reads these preferences
        // again.
        context.getSharedPreferences("sf_stickers", Context.MODE_PRIVATE).edit().clear().commit()
        context.getSharedPreferences("sf_conversation_history", Context.MODE_PRIVATE).edit().clear().commit()
        // Only packs owned by user 1 are cleared. A test that seeds a pack under another owner
        // removes that pack itself.
        chatExtras.stickerPacks.removeAll { it.owner == 1 }
        // Comparing sets removes both directions of the pair, while group messages (groupId other
        // than 0) are kept.
        chats.messages.removeAll { it.groupId == 0 && setOf(it.senderId, it.receiverId) == setOf(1, 3) }
    }

    private fun openChatAndPicker(row: String) {
        rule.waitForText("Chats")
        rule.onNodeWithText("Chats").performClick()
        rule.waitForText(row)
        // Substring matching finds the row even when it shows more than the message. onLast picks
        // one node when several match.
        rule.onAllNodes(hasText(row, substring = true)).onLast().performClick()
        openPicker()
    }

    private fun openPicker() {
        // Polled for up to 10 s, because the Stickers button is only present once the chat has
        // opened.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Stickers")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Stickers").performClick()
        rule.waitForText("Agregar stickers")
    }

    @Test
    fun galleryPicturesBecomeASyncedPackWhoseStickerIsSentAndThenRemoved() {
        val server = TestBackend.use()
        server.fresh()
        // A text from user 3 to user 1 (group 0 means a direct chat) gives ana's chat list a
        // tagged row to open.
        server.chats.messages += Message(server.chats.newMessageId(), 3, 1, 0, "stickers $tag", "texto", "", server.now())
        TestSession.signIn()
        try { TestSession.launch().use { scenario ->
            openChatAndPicker("stickers $tag")
            // A red disc on white, and noise that no WebP quality brings under 100 KB.
            val disc = png(300) { x, y -> if ((x - 150) * (x - 150) + (y - 150) * (y - 150) < 100 * 100) 0xFFE53935.toInt() else -1 }
            // The fixed seed 7 makes the noise identical on every run, so the over-100 KB refusal
            // can be reproduced.
            val random = Random(7)
            // OR-ing 0xFF into the top byte makes every pixel opaque while its colour bits stay
            // random.
            val noise = png(512) { _, _ -> random.nextInt() or (0xFF shl 24) }
            // Each picture gets its own URI, and reading that URI returns its bytes. Index 0 is
            // the disc and index 1 is the noise, which the error message counts from 1 as "archivo
            // 2".
            val uris = listOf(disc, noise).mapIndexed { i, bytes ->
                Uri.parse("content://app.sinfiltro.test/$tag/s$i.png").also { uri ->
                    shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
                }
            }
            rule.onNodeWithText("Agregar stickers").performSemanticsAction(SemanticsActions.OnClick)
            // Lets the click's launch be recorded before the shadow is asked for the next started
            // activity.
            rule.waitForIdle()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult.intent
                // Two items in one ClipData mimic a multiple selection from the gallery.
                val clip = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) }
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = clip })
            }
            // Waits up to 30 s, as both pictures are decoded and compressed before the summary
            // shows one added and one refused.
            rule.waitForText("Agregados: 1. Errores: El archivo 2 supera 100 KB después de comprimirlo.", 30_000)
            // Syncing to the server is a separate step from the local result, so the pack is
            // polled until it holds the one sticker.
            rule.waitUntil(15_000) { server.chatExtras.stickerPacks.any { it.owner == 1 && it.stickers.size == 1 } }
            val pack = server.chatExtras.stickerPacks.single { it.owner == 1 }
            assertEquals("Mis stickers", pack.nombre)
            // The server's sticker is a 512×512 picture whose white background is gone and whose disc stays.
            val stored = server.media.bytes(pack.stickers.single().second)!!.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            assertEquals(512, stored.width)
            // ushr 24 keeps the alpha byte. Corner (5, 5) was white in the source and must now
            // have alpha 0. Centre (256, 256) lies inside the scaled disc, so its alpha is 0xFF.
            assertEquals(0, stored.getPixel(5, 5) ushr 24)
            assertEquals(0xFF, stored.getPixel(256, 256) ushr 24)

            rule.onNodeWithContentDescription("Sticker del paquete 1").performClick()
            rule.waitUntil(15_000) { server.chats.messages.any { it.senderId == 1 && it.receiverId == 3 && it.type == "sticker" } }
            // The newest sticker message is the one just sent, and its id names the bubble's
            // content description.
            val sent = server.chats.messages.last { it.type == "sticker" }
            rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription("Sticker ${sent.id}")).fetchSemanticsNodes().isNotEmpty() }

            openPicker()
            rule.waitForText("✕ Quitar")
            // Listed before the removal, so the check afterwards is about exactly these files.
            val local = File(context.filesDir, "stickers").listFiles()!!.filter { it.name.startsWith("sticker_") }
            rule.onNodeWithText("✕ Quitar").performSemanticsAction(SemanticsActions.OnClick)
            // pack is the server's own object, so its list empties once the removal reaches the
            // server.
            rule.waitUntil(15_000) { pack.stickers.isEmpty() }
            rule.waitForText("Agrega imágenes de tu galería")
            assertFalse(local.any { it.exists() })
        } } finally { server.fresh() }
    }

    @Test
    fun aPackSharedByLinkIsPreviewedAndImportedAndTheSearchFindsPublishedPacks() {
        val server = TestBackend.use()
        server.fresh()
        // The random id falls in 9000–9999. Owner 2 keeps the pack out of fresh's cleanup and out
        // of ana's own pack, and global marks it as published for the search.
        val shared = StickerPack(9000 + Random.nextInt(1000), 2, "Gatos $tag", global = true).apply {
            token = "tok$tag"
            stickers += 1 to server.media.put("stickers", Upload("g.png", "image/png", png(64) { _, _ -> 0xFF43A047.toInt() }))
        }
        server.chatExtras.stickerPacks += shared
        // The link is built from the server origin plus stickers/compartido/ and the pack's token,
        // which the chat turns into a preview button.
        server.chats.messages += Message(server.chats.newMessageId(), 3, 1, 0, "mira ${server.origin}stickers/compartido/tok$tag", "texto", "", server.now())
        TestSession.signIn()
        try { TestSession.launch().use {
            rule.waitForText("Chats")
            rule.onNodeWithText("Chats").performClick()
            rule.waitForText("compartido/tok$tag")
            rule.onAllNodes(hasText("compartido/tok$tag", substring = true)).onLast().performClick()
            rule.waitForText("Ver paquete de stickers")
            rule.onNodeWithText("Ver paquete de stickers").performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForText("1 stickers")
            rule.onNodeWithText("Paquete: Gatos $tag").assertExists()
            rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Sticker compartido 1")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Importar paquete").performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForText("Paquete importado.")
            val copy = server.chatExtras.stickerPacks.single { it.owner == 1 }
            // The import creates a pack owned by user 1 with the same name and the same media
            // reference as the original.
            assertEquals("Gatos $tag" to shared.stickers.single().second, copy.nombre to copy.stickers.single().second)
            rule.onAllNodes(hasText("Cerrar")).onLast().performSemanticsAction(SemanticsActions.OnClick)

            // The imported pack comes to the device when the picker opens.
            openPicker()
            rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Sticker del paquete 1")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Gatos $tag").assertExists()
            // The spaces and lower-case query still find "Gatos $tag" in the expected result.
            rule.onNode(hasSetTextAction() and hasText("Buscar stickers")).performTextReplacement(" gatos $tag ")
            rule.onNodeWithText("Buscar").performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForText("Gatos $tag · 1 stickers")
        } } finally {
            // This pack is owned by user 2, so fresh would not remove it.
            server.chatExtras.stickerPacks -= shared
            server.fresh()
        }
    }

    @Test
    fun aStickerGoesIntoAGroupThroughGrupoSubir() {
        val server = TestBackend.use()
        server.fresh()
        // Taken before the test runs, so the messages this test creates are the ones with larger
        // ids.
        val before = server.chats.newMessageId()
        // Seeded straight on the server under owner 1, so the picker has a pack to show in the
        // group.
        server.chatExtras.stickerPacks += StickerPack(9000 + Random.nextInt(1000), 1, "Rojos $tag").apply {
            stickers += 1 to server.media.put("stickers", Upload("r.png", "image/png", png(64) { _, _ -> 0xFFE53935.toInt() }))
        }
        TestSession.signIn()
        try { TestSession.launch().use {
            rule.waitForText("Grupos")
            rule.onNodeWithText("Grupos").performClick()
            rule.waitForText("Amigos de Sin/Filtro")
            rule.onAllNodes(hasText("Amigos de Sin/Filtro")).onLast().performClick()
            openPicker()
            rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Sticker del paquete 1")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("Sticker del paquete 1").performClick()
            // file is set only when the sticker came up as an uploaded file.
            rule.waitUntil(15_000) { server.chats.messages.any { it.groupId == 1 && it.id > before && it.type == "sticker" && it.file != null } }
        } } finally {
            // fresh keeps group messages, so this test's own group messages are removed here.
            server.chats.messages.removeAll { it.groupId == 1 && it.id > before }
            server.fresh()
        }
    }
}
