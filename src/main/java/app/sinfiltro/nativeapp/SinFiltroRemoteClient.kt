/*
 * The chat-list actions that go through the site's chat page, chat/index.php, with the other
 * user's id: marcar_leido marks their messages read, eliminar_chat deletes the chat and its
 * history for the signed-in user only. The page answers {ok, error}; a call that is not ok throws
 * with the server's message (none when it gave no text, so the caller's own message shows).
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeChatItemDto
import org.json.JSONObject

internal object SinFiltroRemoteClient {
    suspend fun markNativeChatRead(item: NativeChatItemDto) = chatIndexAction("marcar_leido", item)

    suspend fun deleteNativeChat(item: NativeChatItemDto) = chatIndexAction("eliminar_chat", item)

    private suspend fun chatIndexAction(action: String, item: NativeChatItemDto) {
        val result = JSONObject(ApiClient.api.chatIndexAction(action, userId = item.id).string())
        if (!result.optBoolean("ok")) throw IllegalStateException(result.optString("error").ifBlank { null })
    }
}
