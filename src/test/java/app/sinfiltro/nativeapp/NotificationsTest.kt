/*
 * Notifications through MainActivity and the push service: the feed's bell opens the panel with
 * what me.php lists (a like by another user, messages), a tap marks a row read and opens what it
 * points to, "mark all read" and "close" close the panel; pushes are posted on their type's
 * channel with its sound and open the app; a new push token is registered once a user signs in.
 */
package app.sinfiltro.nativeapp

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.sinfiltro.nativeapp.TestSession.logIn
import app.sinfiltro.nativeapp.TestSession.waitForText
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.stubs.server.Post
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * The rule launches no activity of its own: each test starts MainActivity through
     * TestSession.launch and then drives whatever Compose content that activity shows.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The last six digits of System.nanoTime() mark this run's post title, message and push token.
     * Waits on those texts then cannot match rows that earlier tests left in the shared backend.
     */
    private val tag = System.nanoTime().toString().takeLast(6)

    @Test
    fun aLikeByAnotherUserShowsInThePanelAndATapMarksItReadAndOpensThePost() {
        val server = TestBackend.use()
        // The post is authored by user 1, the account the app signs in as, so a like on it creates
        // a notification for that user.
        val post = Post(server.feed.newId(), 1, "Mi foto $tag", "texto", server.now()).also { server.feed.posts += it }
        TestSession.signIn()
        // The post leaves the shared feed afterwards, so later tests see the feed they expect.
        try {
            // use closes the scenario when the block ends, even if an assertion inside it fails.
            TestSession.launch().use { scenario ->
                rule.waitForText("Mi foto $tag")
                // Beto likes it while the app is open: the bell shows me.php's fresh list.
                likeAs("beto", post.id)
                rule.onNodeWithContentDescription("Notificaciones").performClick()
                rule.waitForText("A Beto Ruiz le gustó tu publicación.")
                // The server's notification object is taken before the tap so the wait below can
                // poll its leida flag directly. last picks the newest matching notification and
                // throws if Beto's like created none.
                val notification = server.notifications.all.last { it.userId == 1 && it.referenciaId == post.id }
                // The same sentence can appear in more than one row, so the first match is tapped.
                rule.onAllNodesWithText("A Beto Ruiz le gustó tu publicación.").onFirst().performClick()
                rule.waitUntil(10_000) { notification.leida }
                // The panel closes once a row is tapped, so its "mark all" button is no longer
                // present.
                rule.onNodeWithText("Marcar todas como leídas").assertDoesNotExist()
                rule.waitForIdle()
                // The post's page loads in a web view of its own (the feed's ad slots are web views too).
                var loaded = emptyList<String?>()
                // Every web view in the window tree is collected, so the check only needs the
                // post's URL to appear in the list, whatever its position.
                scenario.onActivity { activity -> loaded = webViews(activity.window.decorView).map { shadowOf(it).lastLoadedUrl } }
                assertTrue(server.origin + "index.php?publicacion=${post.id}" in loaded)
            }
        } finally {
            // Removing the post in finally keeps the shared feed clean even when an assertion
            // above fails.
            server.feed.posts.remove(post)
        }
    }

    @Test
    fun closeKeepsNotificationsUnreadAMessageOpensTheChatAndMarkAllReadReadsThemAll() {
        val server = TestBackend.use()
        // The message is sent from Beto's session to user 1 through the same ApiClient, before the
        // app is launched.
        runBlocking {
            TestSession.signIn("beto", "beto123")
            ApiClient.api.sendPrivateMessage(1, "Hola Ana $tag")
        }
        // Signing in again switches ApiClient back to the default account, whose notifications are
        // checked below.
        TestSession.signIn()
        TestSession.launch().use { scenario ->
            rule.waitForText("Primer día en Sin/Filtro")
            // This list holds all of user 1's notifications, including older ones, and the final
            // wait requires every one of them to be read.
            val own = server.notifications.all.filter { it.userId == 1 }
            // The newest "mensaje" notification is the one just created by Beto's message.
            val message = own.last { it.tipo == "mensaje" }
            rule.onNodeWithContentDescription("Notificaciones").performClick()
            rule.waitForText("Beto Ruiz te envió un mensaje.")
            rule.onNodeWithText("Cerrar").performClick()
            rule.onNodeWithText("Marcar todas como leídas").assertDoesNotExist()
            // Closing the panel marks nothing as read.
            assertFalse(message.leida)

            // Newest first: the message just sent is the top row, and it opens the chat with Beto.
            rule.onNodeWithContentDescription("Notificaciones").performClick()
            rule.onAllNodesWithText("Beto Ruiz te envió un mensaje.").onFirst().performClick()
            rule.waitForText("Hola Ana $tag")
            rule.waitUntil(10_000) { message.leida }

            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithContentDescription("Notificaciones").performClick()
            rule.onNodeWithText("Marcar todas como leídas").performClick()
            rule.waitUntil(10_000) { own.all { it.leida } }
            rule.onNodeWithText("Marcar todas como leídas").assertDoesNotExist()
        }
    }

    @Test
    fun pushesArePostedOnTheirTypesChannelWithItsSoundAndOpenTheAppUnknownOrDisabledOnesAreNot() {
        // setupService creates the service and runs onCreate, so onMessageReceived can be called
        // directly without FCM.
        val service = Robolectric.setupService(SinFiltroMessagingService::class.java)
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Each push carries only a data map, which is all the service reads from it.
        fun push(vararg data: Pair<String, String>) =
            service.onMessageReceived(RemoteMessage.Builder("sinfiltro@fcm.googleapis.com").setData(mapOf(*data)).build())
        push("type" to "incoming_call", "call_id" to "41", "sender_name" to "Beto")
        push("type" to "guino", "guino_id" to "42", "sender_name" to "Carla")
        push("type" to "chat", "message_id" to "43", "message" to "¿Vienes?")
        push("type" to "notification", "notification_id" to "44", "body" to "Beto empezó a seguirte", "notification_type" to "seguidor")
        push("type" to "otro", "notification_id" to "45")
        // Each row holds the notification id taken from the push's own id field, then the channel,
        // sound resource, title and text. The chat push sends no sender_name, so its title reads
        // "Alguien".
        val expected = listOf(
            listOf(41, "sinfiltro_incoming_calls_v1", R.raw.llamada_entrante, "Llamada entrante de Beto", "Te está llamando"),
            listOf(42, "sinfiltro_guinos_sound_v2", R.raw.agg_pv, "Nuevo guiño de Carla 💗", "Te ha enviado un guiño."),
            listOf(43, "sinfiltro_chat_sound_v1", R.raw.notificacion, "Nuevo mensaje de Alguien", "¿Vienes?"),
            listOf(44, "sinfiltro_activity_aggpv_v3", R.raw.agg_pv, "Nueva notificación de Sin/Filtro", "Beto empezó a seguirte"),
        )
        // Kotlin defines component1 through component5 on List, so each row destructures into five
        // values. The casts are needed because the elements are typed as Any.
        for ((id, channel, sound, title, text) in expected) {
            val posted = shadowOf(manager).getNotification(id as Int)
            assertEquals(channel, posted.channelId)
            // A channel's sound is compared as the android.resource URI built from the package
            // name and the raw resource id.
            assertEquals("android.resource://${context.packageName}/$sound", manager.getNotificationChannel(channel as String).sound.toString())
            assertEquals(title, posted.extras.getCharSequence("android.title").toString())
            assertEquals(text, posted.extras.getCharSequence("android.text").toString())
            assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
        }
        // The push of type "otro" is not posted.
        assertNull(shadowOf(manager).getNotification(45))
        // With notifications turned off a push is dropped.
        shadowOf(manager).setNotificationsEnabled(false)
        push("type" to "chat", "message_id" to "46")
        assertNull(shadowOf(manager).getNotification(46))
    }

    @Test
    fun aNewTokenIsKeptAndRegisteredOnceAUserSignsIn() {
        // The backend starts with no one signed in. Its tokens map is read at key 3, the entry
        // expected to hold carla's token.
        val server = TestBackend.signedOut()
        // The token arrives before any user signs in. The assertion below shows it is kept rather
        // than sent right away.
        Robolectric.setupService(SinFiltroMessagingService::class.java).onNewToken("token-$tag")
        TestSession.launch().use {
            rule.waitForText("Iniciar sesión")
            assertNotEquals("token-$tag", server.notifications.tokens[3])
            rule.logIn("carla", "carla123", remember = false)
            // Registration happens only after the login completes, so the wait polls the server
            // until carla's entry holds the token.
            rule.waitUntil(15_000) { server.notifications.tokens[3] == "token-$tag" }
        }
    }

    /** Beto likes a post from his own session, as another device would. */
    private fun likeAs(user: String, postId: Int) {
        val origin = TestBackend.use().origin
        val http = OkHttpClient()
        // Each call goes straight to the backend over its own OkHttp client, outside ApiClient and
        // its cookies.
        fun post(path: String, form: FormBody, cookie: String = "") =
            http.newCall(Request.Builder().url(origin + path).header("Cookie", cookie).post(form).build()).execute()
        // The password follows the test accounts' name plus "123" pattern. Only the name=value
        // part before the first ';' of Set-Cookie is kept, and !! fails the test if no cookie is
        // returned.
        val session = post("api/v1/login.php", FormBody.Builder().add("identificador", user).add("senha", "${user}123").build())
            .use { it.header("Set-Cookie")!!.substringBefore(';') }
        // The response is closed because only the server-side effect, a new notification for the
        // post's author, matters.
        post("api/v1/like.php", FormBody.Builder().add("post_id", "$postId").build(), session).close()
    }

    /**
     * Walks the view tree depth first and returns every WebView found; it returns an empty list
     * when there are none.
     */
    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
