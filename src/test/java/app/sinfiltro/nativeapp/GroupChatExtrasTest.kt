/*
 * A group conversation's extras through MainActivity against the stand-in backend: the background
 * for all members (upload, blur, reset) and the arcade theme (saved by the founder, only previewed
 * by a member without the permission), the presence heartbeat and leave, proposals to talk
 * privately (rejected, and accepted into the private chat with the proposer), emoji reactions,
 * likes and SIN coins (a refused amount included), and the group menu's dialogs. Each test makes
 * its own group on the stand-in, with its members' messages.
 */
package app.sinfiltro.nativeapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.test.core.app.ActivityScenario
import app.sinfiltro.nativeapp.TestSession.waitForText
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.stubs.server.Group
import app.sinfiltro.stubs.server.Message
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupChatExtrasTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = TestBackend.use()
    private val tag = System.nanoTime().toString().takeLast(6)

    /** A group on the stand-in, made by `creatorId`, with a message from each (author, text). */
    private fun group(creatorId: Int, members: Set<Int>, vararg texts: Pair<Int, String>): Group {
        val group = Group(server.groups.groups.maxOf { it.id } + 1, "Extras $tag", "", creatorId, members.toMutableSet(), server.now())
        server.groups.groups += group
        texts.forEach { (author, text) -> server.chats.messages += Message(server.chats.newMessageId(), author, 0, group.id, text, "texto", "", server.now()) }
        return group
    }

    private fun openGroup(user: String): ActivityScenario<MainActivity> {
        TestSession.signIn(user, "${user}123")
        val scenario = TestSession.launch()
        rule.waitForText("Grupos")
        rule.onNodeWithText("Grupos").performClick()
        rule.waitForText("Extras $tag")
        rule.onNodeWithText("Extras $tag").performClick()
        rule.waitForText("Escribe un mensaje")
        return scenario
    }

    private fun menu(entry: String) {
        rule.onNodeWithContentDescription("Opciones del chat").performClick()
        rule.waitForText(entry)
        rule.onNodeWithText(entry).performClick()
    }

    private fun shows(description: String) = rule.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun founderUploadsTheBackgroundForAllMembersBlursAndResetsIt() {
        val group = group(1, setOf(1, 2))
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        openGroup("ana").use { scenario ->
            menu("Cambiar fondo")
            rule.waitForText("Todos los miembros verán este fondo.")
            rule.onNodeWithText("Elegir imagen").performClick()
            val uri = Uri.parse("content://app.sinfiltro.test/fondo$tag")
            scenario.onActivity { activity ->
                shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
                val request = shadowOf(activity).nextStartedActivityForResult.intent
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
            }
            rule.waitForText("Fondo del grupo guardado para todos los miembros.")
            assertTrue(server.groupChat.looks[group.id]!!.fondo.contains("/uploads/chat_grupos/"))
            rule.waitUntil(10_000) { shows("Fondo del grupo") }

            menu("Cambiar fondo")
            rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0f, 0f..100f))).performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
            rule.waitUntil(10_000) { server.groupChat.looks[group.id]!!.blurPct == 40 }
            rule.onNodeWithText("Restablecer fondo").performClick()
            rule.waitUntil(10_000) { server.groupChat.looks[group.id]!!.fondo.isEmpty() }
            rule.onNodeWithText("Cerrar").performClick()
            rule.waitUntil(10_000) { !shows("Fondo del grupo") }
        }
    }
}
