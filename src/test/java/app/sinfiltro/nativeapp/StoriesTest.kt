/*
 * Stories and highlights through MainActivity against the stand-in backend: publishing a photo
 * story from the own profile (an empty file refused first), adding it to the highlights, removing
 * the highlight and deleting the story, and an older highlight opening its story in the viewer;
 * and another user's stories in the viewer: like, comments, taps and swipes between stories, a
 * like the server refuses, and the viewer closing after the last story; a post's author's stories
 * opened from the feed viewer; a video clip whose export fails (Robolectric has no codecs for a
 * real one) showing why. The viewer's ring runs on the compose clock, which these tests hold still
 * while it is open.
 */
package app.sinfiltro.nativeapp

import android.app.Activity
import android.content.Intent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.sinfiltro.nativeapp.TestSession.waitForText
import app.sinfiltro.stubs.server.Profile
import app.sinfiltro.stubs.server.Upload
import app.sinfiltro.stubs.server.User
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ProfileTest.AnyThreadToast::class])
class StoriesTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = TestBackend.use()

    private fun user(id: Int, usuario: String) {
        if (server.users.byId(id) == null) server.users.all += User(id, "Historias $usuario", usuario, "$usuario@sinfiltro.test", "clave-$usuario")
    }

    private fun startAs(id: Int, usuario: String): ActivityScenario<MainActivity> {
        user(id, usuario)
        TestSession.signIn(usuario, "clave-$usuario")
        return TestSession.launch().also { rule.waitForText("Primer día en Sin/Filtro") }
    }

    private fun pick(scenario: ActivityScenario<MainActivity>, name: String, bytes: ByteArray) {
        val uri = Uri.parse("content://app.sinfiltro.test/$name")
        scenario.onActivity { activity ->
            shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        }
        rule.waitForIdle()
    }

    private fun tap(text: String) {
        rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
        rule.waitForIdle()
    }

    private fun toast(text: String) = rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    /** While the viewer is open the clock stands still: each check moves it one frame. */
    private fun viewerShows(text: String, present: Boolean = true) = rule.waitUntil(10_000) {
        rule.mainClock.advanceTimeByFrame()
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun storyImage() = rule.onAllNodesWithContentDescription("Historia").onLast()

    @Test
    fun photoStoryIsPublishedHighlightedViewedUnhighlightedAndDeleted() {
        // A story kept in the highlights since before this visit.
        user(701, "histoa")
        val faro = Profile.Story(9711, 701, server.media.put("historias", Upload("faro.png", "image/png", byteArrayOf(7))), "imagen", "Faro", server.now())
        server.profile.stories += faro
        server.profile.highlights += Profile.Highlight(9712, 701, faro.id, "Faro", faro.archivo)
        val scenario = startAs(701, "histoa")
        rule.onNodeWithContentDescription("Mi perfil").performClick()
        rule.waitUntil(10_000) {
            runCatching { rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("Tu historia")) }.isSuccess
        }

        // An empty file is refused before anything is sent, and the editor stays open.
        tap("Tu historia")
        pick(scenario, "vacia", ByteArray(0))
        rule.waitForText("Editar historia")
        tap("RECORTAR")
        rule.waitForText("Foto lista para continuar.")
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Playa")
        tap("SUBIR HISTORIA")
        toast("El archivo seleccionado está vacío.")
        assertTrue(server.profile.stories.none { it.ownerId == 701 && it.id != faro.id })

        tap("CAMBIAR")
        pick(scenario, "playa", byteArrayOf(1, 2, 3, 4))
        rule.waitForText("FOTO")
        tap("RECORTAR")
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Playa")
        tap("SUBIR HISTORIA")
        rule.waitUntil(10_000) { server.profile.stories.any { it.ownerId == 701 && it.id != faro.id } }
        val story = server.profile.stories.single { it.ownerId == 701 && it.id != faro.id }
        assertEquals("Playa" to "imagen", story.titulo to story.tipo)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), server.media.bytes(story.archivo))
        toast("Historia publicada.")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Editar historia").fetchSemanticsNodes().isEmpty() }
        rule.waitForText("Playa")

        // The row's + names a highlight after the story; me.php then lists it.
        rule.onAllNodesWithContentDescription("Crear destacada").onLast().performClick()
        rule.waitForText("Título de la destacada")
        tap("Crear")
        rule.waitUntil(10_000) { server.profile.highlights.any { it.storyId == story.id } }
        assertEquals("Playa", server.profile.highlights.single { it.storyId == story.id }.titulo)
        toast("Historia añadida a destacadas.")

        // The badges take taps once the highlights are reloaded.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Quitar de destacadas") and isEnabled()).fetchSemanticsNodes().size == 2 }
        // The badge stands out of its circle's corner: tapped through its click action.
        rule.onAllNodesWithContentDescription("Quitar de destacadas").onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("¿Deseas quitar esta historia de tus destacadas?")
        tap("Quitar")
        rule.waitUntil(10_000) { server.profile.highlights.none { it.storyId == story.id } }
        toast("Quitada de destacadas.")

        rule.onAllNodesWithContentDescription("Eliminar historia").onLast().performClick()
        rule.waitForText("¿Deseas eliminar esta historia?")
        tap("Eliminar")
        rule.waitUntil(10_000) { story !in server.profile.stories }
        toast("Historia eliminada.")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Playa").fetchSemanticsNodes().isEmpty() }

        // The older highlight opens its story in the viewer.
        rule.mainClock.autoAdvance = false
        // The highlights row may run past the test window: tapped through its click action.
        rule.onAllNodesWithContentDescription("Faro").onLast().performSemanticsAction(SemanticsActions.OnClick)
        viewerShows("Ver comentarios")
        scenario.close()
    }

    @Test
    fun anotherUsersStoriesAreLikedCommentedAndBrowsedUntilTheViewerCloses() {
        user(703, "histoc")
        val first = Profile.Story(9701, 703, server.media.put("historias", Upload("uno.png", "image/png", byteArrayOf(5))), "imagen", "Uno", server.now())
        val second = Profile.Story(9702, 703, server.media.put("historias", Upload("dos.png", "image/png", byteArrayOf(6))), "imagen", "Dos", server.now())
        second.likes += 11..17
        server.profile.stories += listOf(first, second)
        val scenario = startAs(702, "histob")
        rule.onNodeWithContentDescription("Buscar").performClick()
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("histoc")
        rule.waitForText("@histoc")
        rule.onAllNodesWithText("@histoc").onLast().performClick()
        rule.waitUntil(10_000) {
            runCatching { rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("Dos")) }.isSuccess
        }

        rule.mainClock.autoAdvance = false
        rule.onAllNodesWithContentDescription("Uno").onLast().performClick()
        viewerShows("Ver comentarios")
        viewerShows("♡")
        tap("♡")
        rule.waitUntil(10_000) { 702 in first.likes }
        viewerShows("♥")

        // Comments: the sheet loads the list, and a sent comment is stored and listed.
        tap("Ver comentarios")
        viewerShows("No hay comentarios")
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Qué bonita")
        rule.mainClock.advanceTimeByFrame()
        tap("Enviar")
        rule.waitUntil(10_000) { first.comments.size == 1 }
        assertEquals("Qué bonita", first.comments[0]["comentario"])
        viewerShows("Qué bonita")
        viewerShows("Historias histob")
        tap("×")
        viewerShows("Escribe tu comentario...", present = false)

        // The right half goes on, a swipe right comes back and a swipe left goes on again.
        storyImage().performTouchInput { click(Offset(width * 0.85f, height / 2f)) }
        viewerShows("7")
        storyImage().performTouchInput { swipeRight() }
        viewerShows("♥")
        storyImage().performTouchInput { swipeLeft() }
        viewerShows("7")

        // A story gone meanwhile can't be liked: the server's reason shows and the heart stays.
        server.profile.stories -= second
        tap("♡")
        toast("La historia ya no existe.")
        viewerShows("♡")

        // The right half of the last story closes the viewer.
        storyImage().performTouchInput { click(Offset(width * 0.85f, height / 2f)) }
        viewerShows("Ver comentarios", present = false)
        rule.mainClock.autoAdvance = true
        scenario.close()
    }

    @Test
    fun theFeedViewerOpensThePostAuthorsStories() {
        val story = Profile.Story(9703, 2, server.media.put("historias", Upload("feed.png", "image/png", byteArrayOf(7))), "imagen", "Desde el feed", server.now())
        server.profile.stories += story
        try {
            startAs(704, "histod").use {
                rule.onAllNodesWithText("Primer día en Sin/Filtro", substring = true).onLast().performClick()
                rule.waitForText("@beto")
                rule.mainClock.autoAdvance = false
                rule.onAllNodes(hasText("@beto") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
                viewerShows("Ver comentarios")
                tap("♡")
                rule.waitUntil(10_000) { 704 in story.likes }
                rule.mainClock.autoAdvance = true
            }
        } finally {
            server.profile.stories -= story
        }
    }

    /** The gallery's side of a picked video: its type, and its bytes from a file of the cache. */
    class PickedVideos : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "video/mp4"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun aVideoClipThatCannotBeExportedShowsWhyAndPublishesNothing() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        Robolectric.setupContentProvider(PickedVideos::class.java, "app.sinfiltro.test.videos")
        File(context.cacheDir, "clip.mp4").writeBytes(ByteArray(4096) { it.toByte() })
        val uri = Uri.parse("content://app.sinfiltro.test.videos/clip.mp4")
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        val scenario = startAs(705, "histoe")
        rule.onNodeWithContentDescription("Mi perfil").performClick()
        rule.waitUntil(10_000) {
            runCatching { rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("Tu historia")) }.isSuccess
        }
        tap("Tu historia")
        scenario.onActivity { activity ->
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        rule.waitForText("Editar historia")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("RECORTAR") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap("RECORTAR")
        // Media3's Transformer can't read these bytes: its error shows, the button takes taps again,
        // the partial clip is gone and no story is published.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Error al exportar:", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("RECORTAR") and isEnabled()).assertExists()
        val clips = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.cacheDir
        assertTrue(clips.listFiles { f -> f.name.startsWith("sinfiltro_story_") }.isNullOrEmpty())
        assertTrue(server.profile.stories.none { it.ownerId == 705 })
        scenario.close()
    }
}
