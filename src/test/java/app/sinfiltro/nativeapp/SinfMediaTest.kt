/*
 * Encrypted (SINF) media end to end against the stand-in backend: protected files decrypt to the
 * very bytes stored (one-piece v1 and chunked v2), a reordered blob fails the SHA-256 check, the
 * media widget shows a protected photo and a video's first frame, the image loader carries the
 * session cookie, and the offline prefetch stores a chat image at most once every 6 hours.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.unit.dp
import androidx.core.view.children
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.UserDto
import app.sinfiltro.stubs.server.Call
import app.sinfiltro.stubs.server.StubServer
import app.sinfiltro.stubs.server.Upload
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * Robolectric's native graphics mode makes bitmaps compress, decode and draw real pixels, which
 * every pixel and color comparison below depends on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SinfMediaTest {
    /**
     * The blank ComponentActivity gives setContent a host, and its window's decor view is what
     * centerColor draws.
     */
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Assigned in signedOut before each test, so every test begins with no session and logs in
     * itself where it needs one.
     */
    private lateinit var server: StubServer

    @Before
    fun signedOut() {
        server = TestBackend.signedOut()
    }

    /**
     * The Random is seeded with the size, so a given size always yields the same noise; each pixel
     * ORs full alpha with 24 random color bits, or takes the given color for a solid square.
     * Example: bitmap(24) makes 576 opaque pixels.
     */
    private fun bitmap(size: Int, color: Int? = null): Bitmap {
        val random = Random(size.toLong())
        val pixels = IntArray(size * size) { color ?: (0xFF000000.toInt() or random.nextInt(0x1000000)) }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    /**
     * PNG at quality 100 is lossless, so decoding these bytes gives back the exact pixels that the
     * v1/v2 test compares.
     */
    private fun png(image: Bitmap): ByteArray =
        ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /**
     * Reads every pixel row by row with the width as stride, giving one ARGB int per pixel.
     */
    private fun pixels(image: Bitmap) = IntArray(image.width * image.height).also {
        image.getPixels(it, 0, image.width, 0, 0, image.width, image.height)
    }

    /**
     * Draws the whole window into an offscreen bitmap and samples the pixel under the center of
     * the node's window bounds; exactly one node may carry the description, or the lookup fails.
     */
    private fun centerColor(description: String): Int {
        val root = rule.activity.window.decorView
        val full = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(full))
        val bounds = rule.onNodeWithContentDescription(description).fetchSemanticsNode().boundsInWindow
        return full.getPixel(bounds.center.x.toInt(), bounds.center.y.toInt())
    }

    /**
     * Media loads asynchronously, so this polls for up to 10 s until a node with the description
     * is composed.
     */
    private fun waitForNode(description: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun protectedPhotoDecodesToTheSamePixelsInV1AndV2() {
        // 24x24 fits one v1 piece; 200x200 of noise is over 64 KiB, so it is sent in v2 chunks.
        for (image in listOf(bitmap(24), bitmap(200))) {
            val bytes = png(image)
            val url = server.media.putProtected("publicaciones", Upload("foto.png", "image/png", bytes))
            // Signed out, the decoder's request is refused and the server's 401 text comes back as
            // the exception message.
            val refused = runCatching { SinfNativeDecoder.decode(context, url, "visor") }.exceptionOrNull()
            assertEquals("HTTP 401: Inicia sesión para continuar", refused?.message)
            runBlocking { ApiClient.api.login("ana", "ana123") }
            assertArrayEquals(pixels(image), pixels(SinfNativeDecoder.decode(context, url, "visor")))
            // Ending the session makes the next image's refusal check hold again.
            ApiClient.clearSession()
        }
    }

    @Test
    fun reorderedBlobFailsTheHashCheck() {
        runBlocking { ApiClient.api.login("ana", "ana123") }
        // A 220x220 noise PNG spans more than two 64 KiB chunks, enough for the swap to move two
        // whole chunks.
        val url = server.media.putProtected("publicaciones", Upload("foto.png", "image/png", png(bitmap(220))))
        // This first decode leaves exactly one file in sinf_media_cache, which single() relies on.
        SinfNativeDecoder.decodeMedia(context, url, "visor")
        // Swaps the first two 64 KiB chunks of the kept blob: each chunk still passes its own GCM
        // tag, only the whole-file hash can tell.
        val blob = File(context.filesDir, "sinf_media_cache").listFiles()!!.single()
        val bytes = blob.readBytes()
        // Each chunk takes 8 + 12 + 16 + 65,536 = 65,572 bytes.
        val chunk = 8 + 12 + 16 + 64 * 1024
        // The first 16 bytes stay put, then chunk two (bytes 65,588 to 131,160) is placed before
        // chunk one, and the rest follows unchanged; the length is the same.
        val swapped = bytes.copyOfRange(0, 16) + bytes.copyOfRange(16 + chunk, 16 + 2 * chunk) +
            bytes.copyOfRange(16, 16 + chunk) + bytes.copyOfRange(16 + 2 * chunk, bytes.size)
        blob.writeBytes(swapped)
        // The sf_offline_sinf directory is removed as well; the test expects the next decode to go
        // through the altered blob.
        File(context.filesDir, "sf_offline_sinf").deleteRecursively()
        val failure = runCatching { SinfNativeDecoder.decodeMedia(context, url, "visor") }.exceptionOrNull()
        assertEquals("La verificación SHA-256 del archivo SINF falló.", failure?.message)
    }

    @Test
    fun boomerangAndPostAudioVariantsDecode() {
        runBlocking { ApiClient.api.login("ana", "ana123") }
        // Byte i holds 7·i truncated to a byte, and the audio stores the reversed array, so the
        // two decoded results can't be mistaken for each other.
        val clip = ByteArray(3000) { (it * 7).toByte() }
        val video = server.media.putProtected("boomerang", Upload("b.mp4", "video/mp4", clip))
        val audio = server.media.put("publicaciones", Upload("a.mp3", "audio/mpeg", clip.reversedArray()))
        // Boomerangs and posts are kept elsewhere on the server; this hook stands in for their lookups.
        val records: (Call) -> String? = { call ->
            when {
                // Both records answer to id 41; only the parameter's name, boomerang_id or id,
                // tells the lookups apart.
                call.param("boomerang_id") == "41" -> video
                call.param("id") == "41" -> audio
                else -> null
            }
        }
        server.sinf.sources.add(records)
        try {
            val boomerang = SinfNativeDecoder.decodeBumeran(context, 41, "480")
            assertArrayEquals(clip, boomerang.bytes)
            assertEquals("VIDEO", boomerang.type)
            // Plain audio comes back DIRECT, fetched as stored.
            val postAudio = SinfNativeDecoder.decodePublicationAudio(context, 41)
            assertArrayEquals(clip.reversedArray(), postAudio.bytes)
            assertEquals("audio/mpeg", postAudio.mime)
        } finally {
            // Removing the hook in finally keeps it from answering lookups after this test, even
            // if an assertion failed.
            server.sinf.sources.remove(records)
        }
    }

    @Test
    fun mediaWidgetShowsAProtectedPhotoAndAVideoFrame() {
        runBlocking { ApiClient.api.login("ana", "ana123") }
        val photo = server.media.putProtected("perfiles", Upload("a.png", "image/png", png(bitmap(64, 0xFFE50914.toInt()))))
        val video = server.media.putProtected("historias", Upload("h.mp4", "video/mp4", ByteArray(4096) { it.toByte() }))
        // Decoding first gives the cached file's path, where the shadow retriever is told to
        // return a green 1280x1280 frame at time 0.
        val decodedVideo = SinfNativeDecoder.decodeToCachedFile(context, video, "historia")
        ShadowMediaMetadataRetriever.addFrame(decodedVideo.file.absolutePath, 0L, bitmap(1280, 0xFF00A000.toInt()))
        // Of the three widgets over the same protected sources, the test expects the one described
        // "miniatura" to draw the frame and only "video" to hold a player.
        rule.setContent {
            Row {
                SinfGenericMedia(photo, "avatar", Modifier.size(60.dp), true, true, "foto")
                SinfGenericMedia(video, "historia", Modifier.size(60.dp), false, true, "miniatura")
                SinfGenericMedia(video, "historia", Modifier.size(60.dp), true, true, "video")
            }
        }
        listOf("foto", "miniatura", "video").forEach(::waitForNode)
        assertEquals(0xFFE50914.toInt(), centerColor("foto"))
        assertEquals(0xFF00A000.toInt(), centerColor("miniatura"))
        // Flattens the view tree depth first, so the single PlayerView is found wherever Compose
        // nests it.
        fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.children?.flatMap(::views) ?: emptySequence())
        assertNotNull(views(rule.activity.window.decorView).filterIsInstance<PlayerView>().single().player)
    }

    @Test
    fun imageLoaderSendsTheSessionCookie() {
        // Chat files go only to a signed-in user; the app asks for them on its placeholder host.
        val stored = server.media.put("chat", Upload("c.png", "image/png", png(bitmap(32, 0xFF1E88E5.toInt()))))
        val url = stored.replace(server.origin, "https://app-host.example/")
        // Each attempt changes the query string, so setting a new value makes the loader request
        // the image again instead of keeping the failed result.
        val model = mutableStateOf("$url?intento=1")
        val states = ArrayList<AsyncImagePainter.State>()
        rule.setContent {
            AsyncImage(model.value, "chat", rememberAuthenticatedImageLoader(), Modifier.size(40.dp), onState = { states.add(it) })
        }
        // The painter reports through the main looper, which the condition alone would not run.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); states.any { it is AsyncImagePainter.State.Error } }
        // Before login the loader's request is refused, and the error state's message names the
        // 401.
        assertTrue((states.last() as AsyncImagePainter.State.Error).result.throwable.message!!.contains("401"))
        runBlocking { ApiClient.api.login("ana", "ana123") }
        model.value = "$url?intento=2"
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); states.last() is AsyncImagePainter.State.Success }
        assertEquals(0xFF1E88E5.toInt(), centerColor("chat"))
    }

    @Test
    fun prefetchStoresAChatImageAndSkipsASecondRunWithin6Hours() {
        // A conversation made through the chat endpoints; its photo is stored protected by the test
        // itself, not through the attachment upload.
        val bytes = png(bitmap(48, 0xFF7B1FA2.toInt()))
        val photo = server.media.putProtected("chat", Upload("foto.png", "image/png", bytes))
        // Falls back to an empty UserDto if the login response carries no user.
        val user = runBlocking { ApiClient.api.login("ana", "ana123") }.user ?: UserDto()
        runBlocking { ApiClient.api.sendPrivateMessage(2, "Mira esta foto") }
        // The server-side message is found by sender 1 and its text, and the protected photo is
        // attached to it directly.
        val message = server.chats.messages.last { it.senderId == 1 && it.text == "Mira esta foto" }.also { it.file = photo }
        // Looks up the cached copy kept for this photo under the message's id; null when none is
        // stored.
        val stored = { SinfNativeDecoder.findCachedMediaFile(context, photo, "chat", 0, message.id)?.file }

        runBlocking { syncOfflineMedia(context, user, emptyList()) }
        assertArrayEquals(bytes, stored()!!.readBytes())

        // Within 6 h of a clean run nothing is fetched, even past the 20-minute retry gap.
        stored()!!.delete()
        val prefs = context.getSharedPreferences("sf_offline_media_sync", Context.MODE_PRIVATE)
        // Zeroing last_attempt takes the retry gap out of play, so only the 6-hour rule can skip
        // this run.
        prefs.edit().putLong("last_attempt", 0L).commit()
        runBlocking { syncOfflineMedia(context, user, emptyList()) }
        assertNull(stored())

        // Seven hours back is 25,200,000 ms, past the 21,600,000 ms window, so this run fetches
        // the photo again.
        prefs.edit().putLong("last_complete", System.currentTimeMillis() - 7 * 3_600_000L).commit()
        runBlocking { syncOfflineMedia(context, user, emptyList()) }
        assertNotNull(stored())
    }
}
