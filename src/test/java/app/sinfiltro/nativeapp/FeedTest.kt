/*
 * The home feed through MainActivity against the stand-in backend: paging on with before_id, pull
 * to refresh and the ad slot; the cached feed with the server out of reach; publishing a post
 * with a photo and a group post, whose group opens from the feed; the viewer showing each kind of
 * post and swiping between them; feed videos (one playing, muted, in the chosen quality); sharing
 * and the post options (edit, delete, moderate, a refusal); and the view or complete event by
 * watch time. Posts a test seeds are its own and go again after it.
 */
package app.sinfiltro.nativeapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.sinfiltro.nativeapp.TestSession.waitForText
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.local.FeedCacheStore
import app.sinfiltro.stubs.server.Post
import app.sinfiltro.stubs.server.StubServer
import app.sinfiltro.stubs.server.Upload
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics lets Bitmap.compress produce real PNG bytes, and the fixed 360×720 dp screen
 * keeps how many feed rows fit, and so when paging and playback start, the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class FeedTest {
    /**
     * An empty compose rule, because each test launches MainActivity itself through
     * ActivityScenario instead of having the rule launch it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server: StubServer = TestBackend.use()
    private val seeded = ArrayList<Post>()

    /**
     * Every scenario a test launches, including the ones start() opens, so each one is closed
     * after the test.
     */
    private val launched = ArrayList<ActivityScenario<MainActivity>>()

    /** Closing the activities stops their players and background loads before the next test. */
    @After
    fun closeActivitiesAndRemoveSeededPosts() {
        launched.forEach { it.close() }
        // Removing only this test's posts and clearing the moderator ids a test added leaves the
        // feed as later tests expect it.
        server.feed.posts.removeAll(seeded)
        server.feed.moderators.clear()
    }

    /**
     * The post takes the server's next id and a fixed date; kind is the media kind ("none" for
     * text), tipo the post type, and protected marks media stored through the protected path.
     */
    private fun seed(author: Int, text: String, url: String? = null, kind: String = "none", tipo: String = "texto", protected: Boolean = false) =
        Post(server.feed.newId(), author, text, tipo, "2026-02-01 10:00:00", url, kind, mediaProtected = protected).also {
            server.feed.posts += it
            seeded += it
        }

    /**
     * A 32×32 PNG filled with one ARGB color; different colors give each image different bytes, so
     * an uploaded file can be compared byte for byte.
     */
    private fun png(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(IntArray(32 * 32) { color }, 32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun start(user: String = "ana", password: String = "ana123", waitFor: String): ActivityScenario<MainActivity> {
        TestSession.signIn(user, password)
        // Signs in before launching, so the activity opens on the signed-in feed, and returns only
        // once the given text is on screen.
        return launch().also { rule.waitForText(waitFor) }
    }

    private fun launch() = TestSession.launch().also { launched += it }

    /** Waits for what the server or the views hold, letting the app's main thread run meanwhile. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(15_000) {
        rule.waitForIdle()
        condition()
    }

    /**
     * Waits until the server holds a post with exactly this text, then records it for removal;
     * single() fails if that text was published twice.
     */
    private fun published(text: String): Post {
        until { server.feed.posts.any { it.descripcion == text } }
        return server.feed.posts.single { it.descripcion == text }.also { seeded += it }
    }

    /**
     * A depth-first list of the view and all its descendants, each parent before its children.
     */
    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun <T> ActivityScenario<MainActivity>.find(type: Class<T>): List<T> {
        var found: List<T> = emptyList()
        // onActivity runs the block on the main thread before returning, so found is set by the
        // time it is returned.
        onActivity { found = views(it.window.decorView).filterIsInstance(type) }
        return found
    }

    @Test
    fun feedPagesOnWithBeforeIdRefreshesByPullingAndShowsAnAdSlot() {
        // Seeded in order, so "Página 33" is the newest and shows first while "Página 1" is the
        // oldest.
        val pages = (1..33).map { seed(2, "Página $it") }
        start(waitFor = "Página 33")
        // The feed's lazy list is the node that offers a scroll-to-index action.
        val list = rule.onNode(hasScrollToIndexAction())
        list.performScrollToIndex(2)
        rule.waitForText("PUBLICIDAD")
        // The first page holds the 30 newest; nearing its end asks for the posts before the last.
        list.performScrollToKey(pages[3].id)
        // The first page of 30 runs from "Página 33" to "Página 4" (pages[3]); pages[0] is on the
        // next page, so scrolling to its key only succeeds once the before_id request has loaded
        // it, and runCatching retries until then.
        rule.waitUntil(10_000) { runCatching { list.performScrollToKey(pages[0].id) }.isSuccess }
        rule.onNodeWithText("Página 1").assertExists()
        // Seeded after the feed loaded, so it can only appear through the refresh below.
        seed(3, "Recién publicada")
        list.performScrollToIndex(0)
        // A slow swipe from just below the list's top to its bottom is the pull-to-refresh
        // gesture; starting 10 px inside keeps the touch on the list.
        list.performTouchInput { swipeDown(startY = top + 10f, endY = bottom, durationMillis = 600) }
        rule.waitForText("Recién publicada")
    }

    @Test
    fun cachedFeedShowsWhenTheServerIsUnreachable() {
        // The signed-in user's id is the key of the per-user feed cache read below.
        val user = TestSession.signIn()
        // The first launch loads the feed from the server and fills the cache; it is closed before
        // the app is pointed at an unreachable origin.
        launch().also { rule.waitForText("Primer día en Sin/Filtro") }.close()
        // The cache write can land after the text is shown, so the test waits until post 1 is
        // stored for this user.
        until { runBlocking { FeedCacheStore.read(context, user.id) }.any { it.id == 1 } }
        // Only the per-user store is left, as after the encrypted copy is lost.
        ApiClient.cachePosts(emptyList())
        try {
            // Nothing listens on port 1 of the loopback address, so every request from the second
            // launch fails.
            System.setProperty("sinfiltro.origin", "http://127.0.0.1:1/")
            launch()
            rule.waitForText("Primer día en Sin/Filtro")
            rule.waitForText("127.0.0.1")
        } finally {
            // In finally, so it runs even when a wait above throws.
            TestBackend.use()
        }
    }

    @Test
    fun publishingAPhotoAndAGroupPostShowsThemInTheFeedAndTheGroupOpens() {
        val scenario = start(waitFor = "Primer día en Sin/Filtro")
        // Matches the clickable node whose text is "Publicar", not the button that only carries
        // the word as its content description.
        val publish = hasText("Publicar") and hasClickAction()
        rule.onNodeWithContentDescription("Publicar").performClick()
        rule.onNode(publish).performClick()
        // Publishing with neither text nor a file is answered by the server with a 400, which the
        // composer shows as an error.
        rule.waitForText("No se pudo publicar (400).")
        rule.onNode(hasSetTextAction()).performTextReplacement("Mi foto del día")
        val photo = png(0xFF2E7D32.toInt())
        val file = File(context.cacheDir, "foto.png").apply { writeBytes(photo) }
        rule.onNodeWithText("Añadir foto o video").performClick()
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult.intent
            // Robolectric runs no picker: the test takes the intent started for a result and
            // answers it with RESULT_OK and the file's Uri.
            shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        rule.waitForText("Archivo: foto.png")
        rule.onNode(publish).performClick()
        val post = published("Mi foto del día")
        assertEquals("image", post.mediaKind)
        // The stored bytes equal the file's bytes, so the image is uploaded unchanged.
        assertArrayEquals(photo, server.media.bytes(post.mediaUrl!!))
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Imagen de la publicación").fetchSemanticsNodes().isNotEmpty() }
        // The post's text in the feed, excluding any text field that might still hold it.
        rule.onNode(hasText("Mi foto del día") and !hasSetTextAction()).assertExists()

        rule.onNodeWithContentDescription("Publicar").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Quedamos el sábado")
        rule.onNodeWithText("Amigos de Sin/Filtro").performClick()
        rule.onNode(publish).performClick()
        // Choosing the group in the composer turns the post into a post of group 1.
        assertEquals(1, published("Quedamos el sábado").groupId)
        rule.waitForText("en Amigos de Sin/Filtro")
        rule.onNodeWithText("en Amigos de Sin/Filtro").performClick()
        // Tapping the group label opens the group chat page in a WebView; the wait passes once any
        // WebView last loaded the URL ending in chat_grupos.php?id=1.
        until { scenario.find(WebView::class.java).any { shadowOf(it).lastLoadedUrl.orEmpty().endsWith("chatgrupales/chat_grupos.php?id=1") } }
    }

    @Test
    fun viewerShowsEachKindOfPostSwipesBetweenThemAndReportsEachView() {
        val own = seed(1, "Desde mi perfil")
        // Audio and video bodies are zero-filled bytes; the checks below look only at which
        // element the viewer shows and at the events sent.
        val audio = seed(2, "Mi canción", server.media.put("publicaciones", Upload("a.mp3", "audio/mpeg", ByteArray(2048))), "audio", "audio")
        val video = seed(2, "Un video", server.media.put("publicaciones", Upload("v.mp4", "video/mp4", ByteArray(4096))), "video", "video")
        // Stored through putProtected and flagged as protected, so the viewer shows this post as
        // "Publicación protegida".
        seed(2, "Protegida", server.media.putProtected("publicaciones", Upload("p.png", "image/png", png(0xFF6A1B9A.toInt()))), "image", "imagen", protected = true)
        val first = server.media.put("publicaciones", Upload("c1.png", "image/png", png(0xFF1565C0.toInt())))
        val second = server.media.put("publicaciones", Upload("c2.png", "image/png", png(0xFFC62828.toInt())))
        // A text post whose carousel markup lists two image URLs separated by "|"; the viewer
        // counts it as "1/2".
        seed(2, "Carrusel [carrusel]$first|$second[/carrusel]")
        seed(2, "Una foto", server.media.put("publicaciones", Upload("f.png", "image/png", png(0xFFF9A825.toInt()))), "image", "imagen")
        // Seeded last, so it is the newest post, the one the viewer opens on.
        val text = seed(2, "Solo texto en el visor")
        start(waitFor = "Solo texto en el visor")
        rule.onNodeWithText("Solo texto en el visor").performClick()
        rule.waitForText("Cerrar")
        val viewer = rule.onNode(isDialog())
        // Swipes down inside the viewer, then waits until a node with the expected content
        // description (or, with description false, the expected text) exists.
        fun next(expected: String, description: Boolean = true) {
            viewer.performTouchInput { swipeDown(durationMillis = 400) }
            rule.waitUntil(15_000) {
                (if (description) rule.onAllNodesWithContentDescription(expected) else rule.onAllNodes(hasText(expected))).fetchSemanticsNodes().isNotEmpty()
            }
        }
        // Each swipe down steps one post older: photo, carousel, protected image, video, then
        // audio; the swipe up in between goes back to the text post, so the full image disappears.
        next("Imagen completa de la publicación")
        viewer.performTouchInput { swipeUp(durationMillis = 400) }
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Imagen completa de la publicación").fetchSemanticsNodes().isEmpty() }
        next("Imagen completa de la publicación")
        next("1/2", description = false)
        next("Publicación protegida")
        next("Video de la publicación")
        next("Reproducir audio")
        rule.onNodeWithText("Cerrar").performClick()
        // The audio post is the last one reached, so its event is waited for before the events of
        // the others are checked.
        until { server.feed.events.any { it.contentId == audio.id } }
        // The text post was on screen only briefly, so it gets a view and no complete.
        assertEquals(setOf("view"), server.feed.events.filter { it.contentId == text.id }.map { it.eventType }.toSet())
        // The video's event carries its author, user 2, as creatorId.
        assertTrue(server.feed.events.any { it.contentId == video.id && it.creatorId == 2 })
        // A post opened on another page shows in the shell's viewer, which reports it on closing.
        rule.onNodeWithContentDescription("Mi perfil").performClick()
        // The profile's posts grid lies under its header: scroll the profile (on top) to the post.
        rule.waitUntil(15_000) {
            // onLast() takes the last scrollable node, the profile drawn on top; runCatching
            // retries until the grid holds the post.
            runCatching { rule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("Desde mi perfil")) }.isSuccess
        }
        // onLast() picks the profile grid's copy of the post rather than one in the feed
        // underneath.
        rule.onAllNodes(hasText("Desde mi perfil")).onLast().performClick()
        rule.onNodeWithText("Cerrar").performClick()
        until { server.feed.events.any { it.contentId == own.id } }
        // "Cerrar" being gone shows the viewer has been dismissed.
        rule.onNodeWithText("Cerrar").assertDoesNotExist()
    }

    @Test
    fun oneFeedVideoPlaysMutedUntilTheSoundIsOnAndPlaysInTheChosenQuality() {
        val older = seed(3, "Video viejo", server.media.put("publicaciones", Upload("o.mp4", "video/mp4", ByteArray(4096))), "video", "video")
        // Seeded after the older one, so it is first in the feed and the video that plays when the
        // feed opens.
        val newer = seed(2, "Video nuevo", server.media.put("publicaciones", Upload("n.mp4", "video/mp4", ByteArray(4096))), "video", "video")
        val scenario = start(waitFor = "Video nuevo")
        try {
            // Players of every PlayerView in the window, skipping views without a player attached.
            fun players() = scenario.find(PlayerView::class.java).mapNotNull { it.player }
            // Only one feed video may play at a time.
            until { players().count { it.playWhenReady } == 1 }
            // Every feed video starts muted.
            assertTrue(players().all { it.volume == 0f })
            // The playing video reports a view to the server.
            until { server.feed.events.any { it.contentId == newer.id && it.eventType == "view" } }
            rule.onAllNodesWithContentDescription("Activar sonido").onFirst().performClick()
            // Turning the sound on raises the volume of the playing player to 1.
            until { players().single { it.playWhenReady }.volume == 1f }
            // The quality menu is opened from its "Auto" button.
            rule.onAllNodes(hasText("Auto") and hasClickAction()).onFirst().performClick()
            // 480p, the standard step between 360p and 720p, is offered and kept.
            rule.onNodeWithText("480p").performClick()
            until {
                // The chosen quality reaches each player as quality=480 in its media item's URI.
                players().isNotEmpty() && players().all { it.currentMediaItem?.localConfiguration?.uri?.getQueryParameter("quality") == "480" }
            }
            // Scrolling the older video to the top hands playback to it.
            rule.onNode(hasScrollToIndexAction()).performScrollToKey(older.id)
            until {
                // Until a player plays the older video, the URI is null and toString() gives
                // "null", so the check keeps failing instead of throwing.
                players().singleOrNull { it.playWhenReady }?.currentMediaItem?.localConfiguration?.uri.toString().startsWith(older.mediaUrl!!)
            }
        } finally {
            // Both settings are persisted, so they are set back to sound on and auto quality for
            // the later tests.
            FeedVideoAudioSettings.set(context, true)
            FeedVideoQualitySettings.set(context, "auto")
        }
    }

    @Test
    fun shareSendsTheLinkAndOptionsEditDeleteOrModerateAPost() {
        val other = seed(2, "Publicación de Beto")
        val own = seed(1, "Texto original")
        val scenario = start(waitFor = "Texto original")
        // The first "Compartir" belongs to the newest post, the user's own one.
        rule.onAllNodesWithContentDescription("Compartir").onFirst().performClick()
        // Sharing starts a chooser, whose EXTRA_INTENT holds the ACTION_SEND intent with the
        // post's link.
        val chooser = shadowOf(context as android.app.Application).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The link ends with the post id as the publicacion parameter.
        assertEquals("https://social-app.example/index.php?publicacion=${own.id}", send.getStringExtra(Intent.EXTRA_TEXT))
        // Only the user's own post offers options to a user who moderates nothing.
        rule.onNodeWithContentDescription("Opciones de la publicación").performClick()
        rule.onNodeWithText("Editar").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Texto editado")
        // With the post gone from the server, saving the edit fails with "Publicación no
        // encontrada." and the dialog stays open for a retry.
        server.feed.posts.remove(own)
        rule.onNodeWithText("Guardar cambios").performClick()
        rule.waitForText("Publicación no encontrada.")
        server.feed.posts += own
        rule.onNodeWithText("Guardar cambios").performClick()
        // The server edits its post object in place, so own shows the new text.
        until { own.descripcion == "Texto editado" }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Texto editado") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Opciones de la publicación").performClick()
        rule.onNodeWithText("Eliminar").performClick()
        // Deleting removes the post from the feed on screen and from the server.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Texto editado")).fetchSemanticsNodes().isEmpty() }
        assertTrue(own !in server.feed.posts)

        scenario.close()
        // User 1 becomes a moderator; a fresh session is started so its options include moderation
        // of other users' posts.
        server.feed.moderators += 1
        start(waitFor = "Publicación de Beto")
        rule.onAllNodesWithContentDescription("Opciones de la publicación").onFirst().performClick()
        // The moderation reason, stored with the moderation entry checked below.
        rule.onNode(hasSetTextAction()).performTextReplacement("Contenido no permitido")
        rule.onNodeWithText("Eliminar por moderación").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Publicación de Beto")).fetchSemanticsNodes().isEmpty() }
        assertEquals("Contenido no permitido", server.feed.moderations.single { it.postId == other.id }.message)
    }

    @Test
    fun aViewUnder8SecondsIsAViewAndFrom8SecondsAComplete() {
        TestSession.signIn()
        // Only the id and author matter to the event; user 3 is the creator.
        val post = PostDto(id = seed(3, "Medida").id, user_id = 3)
        runBlocking {
            // A start 7 s ago gives a duration a little over 7,000 ms, which counts as a view; 8 s
            // ago gives at least 8,000 ms, which counts as a complete.
            finishFeedRecommendationView(this, mutableLongStateOf(System.currentTimeMillis() - 7_000), post)
            finishFeedRecommendationView(this, mutableLongStateOf(System.currentTimeMillis() - 8_000), post)
        }
        val events = server.feed.events.filter { it.contentId == post.id }.associateBy { it.eventType }
        assertEquals(setOf("view", "complete"), events.keys)
        // The view's duration lies in [7,000, 8,000) and the complete's duration is 8,000 ms or
        // more.
        assertTrue(events.getValue("view").durationMs in 7_000 until 8_000 && events.getValue("complete").durationMs >= 8_000)
    }
}
