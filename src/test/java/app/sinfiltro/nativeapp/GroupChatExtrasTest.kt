/*
 * A group conversation's extras through MainActivity against the stand-in backend: the background
 * for all members (upload, blur, reset) and the arcade theme (saved by the founder, only previewed
 * by a member without the permission), the presence heartbeat and leave, proposals to talk
 * privately (rejected, and accepted into the private chat with the proposer), emoji reactions,
 * likes and SIN coins (a refused amount included), and the group menu's dialogs. Each test makes
 * its own group on the stand-in, with its members' messages, and removes it after.
 */
package app.sinfiltro.nativeapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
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
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A 1000 dp tall screen lets the chat, its header and its dialogs show without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class GroupChatExtrasTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = TestBackend.use()
    /**
     * The last six digits of nanoTime make group names and message texts unique to this test, so
     * waits and lookups can't match another test's group.
     */
    private val tag = System.nanoTime().toString().takeLast(6)
    private val made = mutableListOf<Group>()

    // The server is shared by the whole run: the groups made here go, so other lists stay as they were.
    @After
    fun removeMadeGroups() {
        server.groups.groups.removeAll(made)
    }

    /** A group made by `creatorId` through the app's API client, with `members` and a message from each (author, text). */
    private fun group(creatorId: Int, members: Set<Int>, vararg texts: Pair<Int, String>): Group {
        val creator = server.users.byId(creatorId)!!.usuario
        // Each user's password is the username followed by "123".
        TestSession.signIn(creator, "${creator}123")
        // The group is made through the app's API as its creator; reading the body with string()
        // completes the call.
        runBlocking { ApiClient.api.createNativeGroup("Extras $tag".toRequestBody("text/plain".toMediaTypeOrNull())).string() }
        // The newest group with this name is the one just made.
        val group = server.groups.groups.last { it.nombre == "Extras $tag" }
        group.memberIds += members
        // First in the list, so its row shows without scrolling.
        server.groups.groups.remove(group)
        server.groups.groups.add(0, group)
        made += group
        // Each message is added straight into the server's chat store under this group, not sent
        // through the app.
        texts.forEach { (author, text) -> server.chats.messages += Message(server.chats.newMessageId(), author, 0, group.id, text, "texto", "", server.now()) }
        return group
    }

    private fun openGroup(user: String, renamed: String? = null): ActivityScenario<MainActivity> {
        TestSession.signIn(user, "${user}123")
        // Signs in as the given user, opens the group from the "Grupos" tab, and returns once the
        // message field shows that the chat is open.
        val scenario = TestSession.launch()
        rule.waitForText("Grupos")
        rule.onNodeWithText("Grupos").performClick()
        // The list shows its cached rows first: a group renamed since is waited for under its new name.
        renamed?.let { rule.waitForText(it) }
        rule.waitForText("Extras $tag")
        rule.onNodeWithText("Extras $tag").performClick()
        rule.waitForText("Escribe un mensaje")
        return scenario
    }

    private fun menu(entry: String) {
        // Opens the chat's overflow menu and waits until the entry is shown.
        rule.onNodeWithContentDescription("Opciones del chat").performClick()
        rule.waitForText(entry)
        // Entries of the menu's popup are taken by their click action (a touch may land before it is placed).
        rule.onNodeWithText(entry).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * True when any node has this content description; waits use it because a missing node makes
     * it false instead of throwing.
     */
    private fun shows(description: String) = rule.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun founderUploadsTheBackgroundForAllMembersBlursAndResetsIt() {
        val group = group(1, setOf(1, 2))
        // A 4×4 ARGB PNG, small enough to upload quickly as the group background.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        openGroup("ana").use { scenario ->
            menu("Cambiar fondo")
            rule.waitForText("Todos los miembros verán este fondo.")
            rule.onNodeWithText("Elegir imagen").performClick()
            // The content Uri is registered with the shadow ContentResolver, so the app's read of
            // the picked image returns the PNG bytes.
            val uri = Uri.parse("content://app.sinfiltro.test/fondo$tag")
            scenario.onActivity { activity ->
                shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
                val request = shadowOf(activity).nextStartedActivityForResult.intent
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
            }
            rule.waitForText("Fondo del grupo guardado para todos los miembros.")
            // The saved background path points into the group chat uploads folder.
            assertTrue(server.groupChat.looks[group.id]!!.fondo.contains("/uploads/chat_grupos/"))
            rule.waitUntil(10_000) { shows("Fondo del grupo") }

            menu("Cambiar fondo")
            // The blur slider starts at 0 on a 0–100 range; setting 40 makes the server store
            // blurPct 40.
            rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0f, 0f..100f))).performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
            rule.waitUntil(10_000) { server.groupChat.looks[group.id]!!.blurPct == 40 }
            rule.onNodeWithText("Restablecer fondo").performClick()
            // Resetting stores an empty background path for the group.
            rule.waitUntil(10_000) { server.groupChat.looks[group.id]!!.fondo.isEmpty() }
            rule.onNodeWithText("Cerrar").performClick()
            // After the dialog is closed the background image is no longer drawn.
            rule.waitUntil(10_000) { !shows("Fondo del grupo") }
        }
    }

    @Test
    fun founderSavesTheArcadeThemeForTheGroupAndAMemberWithoutPermissionOnlyPreviewsIt() {
        val group = group(1, setOf(1, 2))
        openGroup("ana").use {
            menu("Temas de fondo")
            rule.waitForText("Los miembros verán el mismo tema de videojuego animado.")
            // onLast() takes the "Usar" button next to the chosen theme's row; the server stores
            // the theme as "pacman".
            rule.onAllNodes(hasText("Usar") and hasAnySibling(hasText("Pac-Man"))).onLast().performClick()
            rule.waitUntil(10_000) { server.groupChat.looks[group.id]?.tema == "pacman" }
            rule.waitUntil(10_000) { shows("Tema de fondo pacman") }
        }
        // Beto sees the group's theme, and his own choice stays a preview on his device.
        openGroup("beto").use {
            // User 2 sees the theme the founder saved for the group.
            rule.waitUntil(10_000) { shows("Tema de fondo pacman") }
            menu("Temas de fondo")
            rule.waitForText("Vista previa local en tu dispositivo")
            rule.onAllNodes(hasText("Usar") and hasAnySibling(hasText("Pong"))).onLast().performClick()
            rule.waitUntil(10_000) { shows("Tema de fondo pong") }
            // User 2 lacks the permission, so the server still holds the founder's theme.
            assertEquals("pacman", server.groupChat.looks[group.id]?.tema)
        }
    }

    @Test
    fun presenceShowsTheCountsAndOthersActivityAndLeavingTheScreenSendsTheLeave() {
        val group = group(2, setOf(1, 2, 3))
        TestSession.signIn("beto", "beto123")
        // User 2 reports activity before user 1 opens the chat; the header then counts 3 members
        // and 2 online (user 2 and user 1) with user 2's activity.
        runBlocking { ApiClient.api.groupActivity(group.id, "heartbeat", "grabando audio") }
        openGroup("ana").use { scenario ->
            rule.waitForText("3 miembros · 2 en línea · Beto Ruiz: grabando audio")
            // Opening the chat records user 1's presence as the pair (group id, user id).
            assertTrue((group.id to 1) in server.groupChat.presence)
            // Going back leaves the chat for the groups list, where "Crear grupo" shows, and the
            // leave removes the pair.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.waitForText("Crear grupo")
            rule.waitUntil(10_000) { (group.id to 1) !in server.groupChat.presence }
        }
    }

    @Test
    fun aRejectedProposalIsGoneAndAnAcceptedOneOpensThePrivateChatWithTheProposer() {
        val group = group(2, setOf(1, 2, 3), 2 to "Hola grupo $tag")
        TestSession.signIn("carla", "carla123")
        // User 3 proposes a private chat to user 2 before user 1 sends one from the app.
        runBlocking { ApiClient.api.sendPrivateProposal(group.id, recipientId = 2, message = "¿Hablamos? $tag") }
        openGroup("ana").use {
            rule.waitUntil(15_000) { shows("Reaccionar") }
            rule.onNodeWithContentDescription("Reaccionar").performClick()
            // The message's reaction menu offers a private-chat proposal to its author, user 2.
            rule.onNodeWithText("Proponer chat privado a Beto Ruiz").performClick()
            rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Te escribo en privado $tag")
            rule.onNodeWithText("Enviar propuesta").performClick()
            rule.waitForText("Propuesta enviada a Beto Ruiz.")
        }
        openGroup("beto").use {
            rule.waitForText("Carla Díaz quiere hablar contigo en privado")
            // User 3's proposal shows first; rejecting it marks it "rechazada" and brings up user
            // 1's proposal with its message.
            rule.onNodeWithText("Rechazar").performClick()
            rule.waitForText("Ana Torres quiere hablar contigo en privado")
            assertEquals("rechazada", server.groupChat.proposals.first { it.fromId == 3 && it.groupId == group.id }.estado)
            rule.onNodeWithText("Te escribo en privado $tag").assertExists()
            rule.onNodeWithText("Aceptar").performClick()
            // The private chat with Ana opens over the group.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Ana Torres")).fetchSemanticsNodes().isNotEmpty() }
            // Two message fields mean the private chat is open over the group chat.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Escribe un mensaje")).fetchSemanticsNodes().size == 2 }
            assertEquals("aceptada", server.groupChat.proposals.first { it.fromId == 1 && it.groupId == group.id }.estado)
        }
    }

    @Test
    fun aMessageTakesAnEmojiReactionALikeAndSinCoinsButNotMoreCoinsThanTheBalance() {
        val group = group(2, setOf(1, 2), 2 to "Reacciona $tag")
        // The last message stored is the one group() just added.
        val message = server.chats.messages.last()
        val ana = server.users.byId(1)!!
        val beto = server.users.byId(2)!!
        // Balances are read before the test, since earlier tests may have changed them.
        val (anaBefore, betoBefore) = ana.sicBalance to beto.sicBalance
        openGroup("ana").use {
            rule.waitUntil(15_000) { shows("Reaccionar") }
            rule.onNodeWithContentDescription("Reaccionar").performClick()
            rule.onNodeWithText("😂").performClick()
            rule.waitForText("😂 1")
            // Reactions are kept per message id, then per user id, so user 1's reaction is the
            // emoji.
            assertEquals("😂", server.groupChat.reactions[message.id]?.get(1))

            rule.onNodeWithContentDescription("Me gusta").performClick()
            rule.waitForText("♥ 1")
            assertEquals(setOf(1), server.groupChat.likes[message.id])

            rule.onNodeWithContentDescription("Reaccionar con SIN").performClick()
            rule.waitForText("Tu saldo: $anaBefore monedas SIN")
            // One coin more than the balance is refused, and the balance is left unchanged.
            rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("${anaBefore + 1}")
            rule.onNode(hasText("Enviar") and hasAnyAncestor(isDialog())).performClick()
            rule.waitForText("Saldo insuficiente")
            assertEquals(anaBefore, ana.sicBalance)
            rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("5")
            rule.onNode(hasText("Enviar") and hasAnyAncestor(isDialog())).performClick()
            rule.waitForText("SIN 5")
            // Sending 5 coins moves exactly 5 from user 1 to user 2.
            assertEquals(anaBefore - 5 to betoBefore + 5, ana.sicBalance to beto.sicBalance)
        }
    }

    @Test
    fun groupMenuEmptiesTheChatReportsTheGroupOpensItsInfoAndLeavesOnlyWhenNotTheFounder() {
        val owned = group(1, setOf(1, 2), 2 to "Se borrará $tag")
        openGroup("ana").use { scenario ->
            menu("Vaciar chat")
            rule.onNodeWithText("Vaciar").performClick()
            rule.waitForText("Chat vaciado.")
            // Emptying the chat removes every message of the group on the server.
            assertTrue(server.groups.messagesOf(owned).isEmpty())

            menu("Denunciar grupo")
            rule.onNodeWithText("Spam").performClick()
            rule.onNodeWithText("Denunciar").performClick()
            rule.waitForText("Denuncia enviada.")
            val report = server.interactions.reports.last()
            // The report names user 1, the content type "grupo", this group's id and the reason
            // "spam".
            assertEquals(listOf(1, "grupo", owned.id, "spam"), listOf(report.userId, report.contentType, report.contentId, report.reason))

            // The founder can't leave: the group says so and the chat stays.
            menu("Abandonar grupo")
            // Clicked through its semantics action, for the same reason as the menu entries.
            rule.onNodeWithText("Abandonar").performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForText("El creador no puede salir del grupo")
            assertTrue(1 in owned.memberIds)

            menu("Info del grupo")
            rule.waitForText("Perfil del grupo")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        }
        // Renamed on the server, so "Extras $tag" then matches only the group made next, which
        // user 1 joined but didn't found.
        owned.nombre = "Fundado $tag"
        // A group founded by user 2 with user 1 as a member, so user 1 is allowed to leave it.
        val joined = group(2, setOf(1, 2))
        openGroup("ana", renamed = "Fundado $tag").use {
            menu("Abandonar grupo")
            rule.onNodeWithText("Abandonar").performSemanticsAction(SemanticsActions.OnClick)
            // Leaving removes user 1 from the group's members.
            rule.waitUntil(10_000) { 1 !in joined.memberIds }
            // The chat closes: its page, hidden, sends the presence leave.
            rule.waitUntil(10_000) { (joined.id to 1) !in server.groupChat.presence }
        }
    }
}
