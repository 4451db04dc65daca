/*
 * The realtime part of the stand-in backend: realtime-token.php hands the signed-in user a token,
 * and /ws?token= upgrades to a WebSocket that the server keeps per user. `push` sends the app's
 * refresh frames, such as {"type":"private_message"}, to every open socket of the given users.
 */
package app.sinfiltro.stubs.server

import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class Realtime(private val server: StubServer) {
    private val tokens = HashMap<String, Int>()
    private val sockets = HashMap<Int, MutableList<WebSocket>>()

    init {
        server.route("api/v1/realtime-token.php") { call ->
            val user = call.user ?: return@route server.unauthorized()
            val token = UUID.randomUUID().toString()
            tokens[token] = user.id
            server.json(mapOf("ok" to true, "token" to token))
        }
        server.route("ws") { call ->
            val userId = tokens[call.query["token"]] ?: return@route server.unauthorized()
            okhttp3.mockwebserver.MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    synchronized(sockets) { sockets.getOrPut(userId) { mutableListOf() } += webSocket }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    synchronized(sockets) { sockets[userId]?.remove(webSocket) }
                    webSocket.close(code, reason)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    synchronized(sockets) { sockets[userId]?.remove(webSocket) }
                }
            })
        }
    }

    fun push(type: String, vararg userIds: Int) {
        val frame = server.gson.toJson(mapOf("type" to type))
        synchronized(sockets) { userIds.forEach { id -> sockets[id]?.forEach { it.send(frame) } } }
    }
}
