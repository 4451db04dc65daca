/*
 * Boomerangs through MainActivity against the stand-in backend: everyone's or one profile's list
 * in the vertical pager, a plain video and a protected one decrypted through decodeBumeran; the
 * comments panel (an answer under its comment, liking a comment, a bad entry in the list skipped);
 * like, save and coins, and a transfer refused for want of balance. Boomerangs a test seeds are its
 * own and go again after it.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.sinfiltro.nativeapp.TestSession.waitForText
import app.sinfiltro.stubs.server.Boomerang
import app.sinfiltro.stubs.server.BoomerangComment
import app.sinfiltro.stubs.server.StubServer
import app.sinfiltro.stubs.server.Upload
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class BoomerangsTest {
    /**
     * The rule starts no activity of its own. It only finds the Compose screens of activities
     * started through TestSession.launch.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val server: StubServer = TestBackend.use()
    private val seeded = ArrayList<Boomerang>()
    private val launched = ArrayList<ActivityScenario<MainActivity>>()

    /**
     * Runs after each test, whether it passed or failed. The activities close first, then the
     * seeded boomerangs and every comment on them go, including comments the app posted during the
     * test.
     */
    @After
    fun closeActivitiesAndRemoveSeededBoomerangs() {
        launched.forEach { it.close() }
        server.boomerangs.boomerangs.removeAll(seeded)
        server.boomerangs.comments.removeAll { comment -> seeded.any { it.id == comment.boomerangId } }
    }

    /**
     * Each seed takes the highest existing id plus one, or 1 on an empty list (ids 1..5 give 6).
     * Because the default url is evaluated on each call, every seed gets its own 4096-byte upload
     * as b.mp4.
     */
    private fun seed(author: Int, text: String, url: String = server.media.put("boomerang", Upload("b.mp4", "video/mp4", ByteArray(4096)))) =
        Boomerang((server.boomerangs.boomerangs.maxOfOrNull { it.id } ?: 0) + 1, author, text, url, server.now()).also {
            server.boomerangs.boomerangs += it
            seeded += it
        }

    /** Signs ana in and opens everyone's boomerangs from the feed's shortcut. */
    private fun openBoomerangs(waitFor: String): ActivityScenario<MainActivity> {
        TestSession.signIn()
        return TestSession.launch().also {
            // The scenario is recorded before any wait can fail, so @After still closes it.
            launched += it
            rule.waitForText("Bumeranes")
            rule.onNodeWithText("Bumeranes").performClick()
            rule.waitForText(waitFor)
        }
    }

    /**
     * Polls for up to 15 seconds and lets Compose and the main looper go idle before each check,
     * so the condition sees the settled screen.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(15_000) {
        rule.waitForIdle()
        condition()
    }

    /**
     * Flattens the view tree depth-first: the view itself, then each child's subtree in order.
     */
    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Gives the uri of the one player set to play. singleOrNull makes it null when no player, or
     * more than one, is playing. onActivity runs the block before returning, so uri is set by
     * then.
     */
    private fun ActivityScenario<MainActivity>.playing(): String? {
        var uri: String? = null
        onActivity { activity ->
            uri = views(activity.window.decorView).filterIsInstance<PlayerView>().mapNotNull { it.player }
                .singleOrNull { it.playWhenReady }?.currentMediaItem?.localConfiguration?.uri?.toString()
        }
        return uri
    }

    @Test
    fun everyonesOrOneProfilesBoomerangsPlayPageByPageAProtectedOneDecrypted() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Random bytes cannot be matched by chance, so the decoded file must really come from the
        // protected upload.
        val clip = Random.nextBytes(6000)
        val own = seed(1, "Bumerán de ana")
        val protected = seed(3, "Bumerán protegido", server.media.putProtected("boomerang", Upload("p.mp4", "video/mp4", clip)))
        val plain = seed(2, "Bumerán de beto")
        // plain was seeded last and is expected first in the pager; one swipe up then reaches
        // protected, which was seeded before it.
        val scenario = openBoomerangs("Bumerán de beto")
        until { scenario.playing() == plain.archivo }
        rule.onNode(hasContentDescription("Video del inicio")).performTouchInput { swipeUp() }
        rule.waitForText("Bumerán protegido")
        val decoded = File(context.cacheDir, "bumeran_${protected.id}.mp4")
        // The protected boomerang plays from the decoded file in the cache, not from its address
        // on the server.
        until { scenario.playing() == decoded.toURI().toString() }
        assertArrayEquals(clip, decoded.readBytes())

        // From a profile only that profile's boomerangs are listed.
        rule.onAllNodes(hasContentDescription("Volver")).onLast().performClick()
        rule.onNodeWithContentDescription("Mi perfil").performClick()
        rule.waitForText("Bumeranes")
        // The profile's entry is the last node with this text. It is scrolled into view before the
        // click.
        rule.onAllNodesWithText("Bumeranes").onLast().performScrollTo().performClick()
        rule.waitForText(own.descripcion)
        until { scenario.playing() == own.archivo }
        assertTrue(rule.onAllNodesWithText("Bumerán de beto").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun commentsShowAnAnswerUnderItsCommentLikeACommentAndSkipABadEntry() {
        val item = seed(2, "Bumerán comentado")
        // The id is derived from the boomerang's: an item with id 6 gets a comment with id 100006,
        // carrying no likes.
        val carla = BoomerangComment(100_000 + item.id, item.id, 3, "Comentario de carla", 0)
        server.boomerangs.comments += carla
        openBoomerangs(item.descripcion)
        rule.onNodeWithContentDescription("Comentarios").performClick()
        rule.waitForText("Comentario de carla")
        rule.onNodeWithText("Responder").performClick()
        rule.waitForText("Respondiendo a @carla")
        rule.onNode(hasSetTextAction()).performTextReplacement("Respuesta de ana")
        rule.onNodeWithText("Publicar").performClick()
        // Waits both for the server to store the answer and for the text field to no longer hold
        // it. The node checked next is therefore the posted comment, not the draft.
        until { server.boomerangs.comments.any { it.text == "Respuesta de ana" } && rule.onAllNodes(hasSetTextAction() and hasText("Respuesta de ana")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Respuesta de ana").assertExists()
        val answer = server.boomerangs.comments.single { it.text == "Respuesta de ana" }
        // The answer belongs to ana (id 1) and points at carla's comment.
        assertEquals(listOf(1, carla.id), listOf(answer.authorId, answer.replyTo))
        // The comment count is expected to read 2 now: carla's comment and the answer.
        rule.onNodeWithText("2").assertExists()

        // The first "♥ 0" is carla's comment. Liking it should add ana to its likes.
        rule.onAllNodesWithText("♥ 0")[0].performClick()
        rule.waitForText("♥ 1")
        assertEquals(setOf(1), carla.likes)

        // A list with one entry that is not a comment still shows the others.
        server.route("boomerangs/index.php") { call ->
            server.boomerangs.handle(call).also { answerOf ->
                if (call.param("accion") == "comentarios") {
                    // Only the comments listing is changed: "roto" is put in front of its first
                    // entry. Reading the body consumes it, so a new body replaces it.
                    answerOf.setBody(answerOf.getBody()!!.readUtf8().replace("\"comentarios\":[", "\"comentarios\":[\"roto\","))
                }
            }
        }
        try {
            // Closing and reopening the panel fetches the comments again, this time through the
            // changed route.
            rule.onNodeWithContentDescription("Cerrar").performClick()
            rule.onNodeWithContentDescription("Comentarios").performClick()
            rule.waitForText("Respuesta de ana")
            rule.onNodeWithText("Comentario de carla").assertExists()
        } finally {
            // Restores the real handler even if the checks fail, so later tests get unmodified
            // answers.
            server.route("boomerangs/index.php", server.boomerangs::handle)
        }
    }

    @Test
    fun likeSaveAndCoinsReachTheServerAndATransferBeyondTheBalanceIsRefused() {
        val item = seed(2, "Bumerán con monedas")
        val ana = server.users.byId(1)!!
        val beto = server.users.byId(2)!!
        // The users are shared, so both balances are kept here and restored in the finally block.
        val balances = ana.sicBalance to beto.sicBalance
        try {
            openBoomerangs(item.descripcion)
            rule.onNodeWithContentDescription("Me gusta").performClick()
            until { item.likes == setOf(1) }
            rule.onNodeWithContentDescription("Guardar").performClick()
            until { rule.onAllNodes(hasContentDescription("Guardado")).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(setOf(1), item.savedBy)

            rule.onNodeWithContentDescription("Enviar monedas").performClick()
            rule.onNodeWithText("10").performClick()
            rule.onNodeWithText("Enviar 10 monedas").performClick()
            // The boomerang's coin count should show 10. The next wait expects the send dialog to
            // have closed.
            rule.waitForText("10")
            until { rule.onAllNodesWithText("Enviar 10 monedas").fetchSemanticsNodes().isEmpty() }
            // Ten coins leave ana, reach beto and count on the boomerang: with balances 50 and 20
            // this gives 10, 40, 30.
            assertEquals(listOf(10, balances.first - 10, balances.second + 10), listOf(item.coins, ana.sicBalance, beto.sicBalance))

            // With 3 coins, a transfer of 5 must be refused.
            ana.sicBalance = 3
            rule.onNodeWithContentDescription("Enviar monedas").performClick()
            rule.onNodeWithText("5").performClick()
            rule.onNodeWithText("Enviar 5 monedas").performClick()
            rule.waitForText("Saldo insuficiente")
            assertEquals(listOf(10, 3), listOf(item.coins, ana.sicBalance))
            // After the refusal nothing has moved, and the send button stays on screen.
            rule.onNode(hasText("Enviar 5 monedas")).assertExists()
        } finally {
            ana.sicBalance = balances.first
            beto.sicBalance = balances.second
        }
    }
}
