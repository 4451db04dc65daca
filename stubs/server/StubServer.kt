/*
 * Stand-in for the SinFiltro PHP backend, which can't be had here: a small in-memory server on a
 * loopback port that answers the paths the app calls, from state the app itself creates (seed
 * users aside). Each area of the backend is a class beside this file that keeps its own state and
 * registers its paths in `routes`; a request is parsed once into a Call (query, form or multipart
 * fields, uploaded files, the signed-in user from the session cookie) and handed to the handler of
 * its path (a key ending in a star serves every path below it). Requests are served one at a time, so handlers need no locking of their own.
 */
package app.sinfiltro.stubs.server

import com.google.gson.GsonBuilder
import java.net.InetAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StubServer {
    private val web = MockWebServer()
    private val routes = HashMap<String, (Call) -> MockResponse>()
    internal val gson = GsonBuilder().disableHtmlEscaping().create()

    val users = Users(this)
    val media = Media(this)
    val realtime = Realtime(this)
    val sinf = Sinf(this)
    val feed = Feed(this)
    val interactions = Interactions(this)
    val chats = Chats(this)
    val groups = Groups(this)
    val chatActions = ChatActions(this)
    val groupChat = GroupChat(this)
    val saved = Saved(this)
    val boomerangs = Boomerangs(this)
    val search = Search(this)
    val appLock = AppLock(this)
    val profile = Profile(this)
    val webPages = WebPages(this)
    val notifications = Notifications(this)
    val calls = Calls(this)
    val chatExtras = ChatExtras(this)

    /** Base URL of the running server, e.g. http://127.0.0.1:41234/ */
    val origin: String get() = web.url("/").toString()

    internal fun route(path: String, handler: (Call) -> MockResponse) {
        routes[path.trimStart('/')] = handler
    }

    fun start(): StubServer {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = serve(request)
        }
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun shutdown() = web.shutdown()

    @Synchronized
    private fun serve(request: RecordedRequest): MockResponse {
        val call = Call(request, this)
        val handler = routes[call.path]
            ?: routes.entries.firstOrNull { (key, _) -> key.endsWith("/*") && call.path.startsWith(key.dropLast(1)) }?.value
            ?: return notFound()
        return try {
            handler(call)
        } catch (e: Exception) {
            e.printStackTrace()
            json(mapOf("ok" to false, "error" to (e.message ?: "Error interno")), 500)
        }
    }

    internal fun json(body: Any, status: Int = 200): MockResponse = MockResponse()
        .setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(gson.toJson(body))

    internal fun html(body: String, status: Int = 200): MockResponse = MockResponse()
        .setResponseCode(status)
        .setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody(body)

    /** The current time as the backend writes dates, e.g. 2026-01-20 09:15:00. */
    internal fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    internal fun notFound(): MockResponse = json(mapOf("ok" to false, "error" to "No encontrado"), 404)

    /** The usual answer when no user is signed in. */
    internal fun unauthorized(): MockResponse =
        json(mapOf("ok" to false, "message" to "Inicia sesión para continuar", "error" to "Inicia sesión para continuar"), 401)
}
