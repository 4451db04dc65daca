/*
 * Search through MainActivity against the stand-in backend: the typed text is sent once after the
 * pause, without its leading "@", and the found user shows with their publications and boomerangs
 * (also when the text only matches a publication), kept in NativeSearchMemory; a user's row opens
 * their profile and a publication's tile opens it in the feed viewer; an empty query (blank or a
 * lone "@") sends nothing and shows the hint, and a long one is cut to 80 characters; newer text
 * while a search runs drops it without showing its cancellation as an error.
 */
package app.sinfiltro.nativeapp

import android.graphics.Bitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import app.sinfiltro.nativeapp.TestSession.waitForText
import app.sinfiltro.stubs.server.Boomerang
import app.sinfiltro.stubs.server.Post
import app.sinfiltro.stubs.server.Upload
import app.sinfiltro.stubs.server.User
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = TestBackend.use()

    /** Sofía's posts and boomerang go after each test, so the feeds of other classes start as seeded. */
    @After
    fun removeSofiasPosts() {
        server.feed.posts.removeAll { it.authorId == 181 }
        server.boomerangs.boomerangs.removeAll { it.authorId == 181 }
    }

    /** A user of this test (made once per run) with a text post, a photo post and a boomerang. */
    private fun seedSofia(): Post {
        if (server.users.byId(181) == null) server.users.all += User(181, "Sofía Buscada", "sofia18", "sofia18@sinfiltro.test", "clave-sofia18", bio = "Viajes")
        if (server.feed.posts.none { it.authorId == 181 }) {
            server.feed.posts += Post(server.feed.newId(), 181, "Atardecer en la playa", "texto", "2026-02-01 10:00:00")
            val photo = ByteArrayOutputStream().also {
                Bitmap.createBitmap(IntArray(32 * 32) { 0xFF1565C0.toInt() }, 32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
            }.toByteArray()
            server.feed.posts += Post(
                server.feed.newId(), 181, "Foto del muelle", "image", "2026-02-01 11:00:00",
                server.media.put("publicaciones", Upload("m.png", "image/png", photo)), "image",
            )
            val boomerangs = server.boomerangs.boomerangs
            boomerangs += Boomerang((boomerangs.maxOfOrNull { it.id } ?: 0) + 1, 181, "Salto al agua", "", "2026-02-01 12:00:00")
        }
        return server.feed.posts.single { it.descripcion == "Foto del muelle" }
    }

    private fun openSearch(): ActivityScenario<MainActivity> {
        TestSession.signIn()
        return TestSession.launch().also {
            // The feed may still be settling after its first load: tap again until search shows.
            rule.waitUntil(20_000) {
                rule.onAllNodesWithText("Busca personas por nombre o @usuario").fetchSemanticsNodes().isNotEmpty().also {
                    if (!it) rule.onAllNodesWithContentDescription("Buscar").onFirst().performClick()
                }
            }
        }
    }

    private fun type(text: String) = rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(text)

    @Test
    fun typedTextIsSearchedAfterThePauseAndShowsUsersWithTheirMedia() {
        seedSofia()
        openSearch().use {
            rule.mainClock.autoAdvance = false
            type("@Atard")
            rule.mainClock.advanceTimeBy(100)
            type("@Atardecer")
            rule.mainClock.advanceTimeBy(400)
            rule.mainClock.autoAdvance = true
            // Only the text standing after the pause goes out, without its "@"; it matches a post.
            rule.waitForText("@sofia18")
            assertFalse("Atard" in server.search.asked)
            assertEquals("Atardecer", server.search.asked.last())
            rule.onNodeWithText("PERSONAS").assertExists()
            rule.onNodeWithText("PUBLICACIONES").assertExists()
            rule.onNodeWithText("Atardecer en la playa").assertExists()
            assertEquals(listOf(181), NativeSearchMemory.resultsByQuery["atardecer"]?.map { it.id })
            // By name: all their publications and boomerangs.
            type("sofía")
            rule.waitForText("BUMERANES")
            rule.onNodeWithText("salto al agua", substring = true, ignoreCase = true).assertExists()
            rule.onAllNodesWithContentDescription("Foto del muelle").onLast().assertExists()
            assertEquals(listOf("sofía"), server.search.asked.takeLast(1))
        }
    }

    @Test
    fun newTextWhileASearchRunsShowsNoErrorForTheDroppedOne() {
        seedSofia()
        // The search for "muell" answers late, after the newer text (not kept from before) has taken over.
        NativeSearchMemory.resultsByQuery.remove("muelle")
        server.route("buscar.php") { call -> server.search.search(call).also { if (call.param("q") == "muell") Thread.sleep(3_000) } }
        try {
            openSearch().use {
                rule.mainClock.autoAdvance = false
                type("muell")
                rule.mainClock.advanceTimeBy(400)
                rule.waitUntil(10_000) { "muell" in server.search.asked }
                type("muelle")
                rule.mainClock.advanceTimeBy(100)
                rule.waitForIdle()
                // The wait goes on into the newer search: no error takes the spinner's place.
                assertTrue(rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isNotEmpty())
                rule.mainClock.autoAdvance = true
                rule.waitForText("@sofia18")
            }
        } finally {
            server.route("buscar.php", server.search::search)
        }
    }

    @Test
    fun aUserOpensTheirProfileAndAPublicationOpensInTheViewer() {
        val photo = seedSofia()
        openSearch().use {
            type("sofia18")
            rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Foto del muelle").fetchSemanticsNodes().isNotEmpty() }
            // The tile may lie below the small test window: tap it through its click action.
            rule.onAllNodesWithContentDescription("Foto del muelle").onLast().performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForText("Cerrar")
            rule.onNodeWithText("Cerrar").performClick()
            // The viewer reports the post built from the result under its own id and author.
            rule.waitUntil(15_000) { server.feed.events.any { it.contentId == photo.id && it.creatorId == 181 } }
            rule.onAllNodesWithText("@sofia18").onLast().performClick()
            rule.waitForText("Bloquear usuario")
            rule.onAllNodesWithText("Sofía Buscada").onLast().assertExists()
        }
    }

    @Test
    fun anEmptyQuerySendsNoRequestAndALongOneIsCut() {
        openSearch().use {
            val before = server.search.asked.size
            type("   ")
            rule.mainClock.advanceTimeBy(1_000)
            rule.onAllNodesWithText("Busca personas por nombre o @usuario").onLast().assertExists()
            // A lone "@" is no term either: nothing is asked and nothing is found.
            type("@")
            rule.mainClock.advanceTimeBy(1_000)
            rule.waitForIdle()
            assertEquals(before, server.search.asked.size)
            rule.onAllNodesWithText("No se encontraron resultados").onLast().assertExists()
            type("@" + "x".repeat(90))
            rule.waitUntil(15_000) { server.search.asked.size > before }
            assertEquals("x".repeat(79), server.search.asked.last())
        }
    }
}
