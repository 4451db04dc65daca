/*
 * Consumes a message once through the server and keeps the reply for later display. Unlike the
 * attachment tap, it has no selection-mode check. It raises onceLoadingState and calls the group
 * or private endpoint, chosen by isGroup. An ok reply stores the target ids and the response. Any
 * other reply, or a thrown exception, sets errorState, and the flag is cleared afterward.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeConsumeOnceResponse
import app.sinfiltro.nativeapp.data.NativeMessageDto
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope

internal class ConsumeOnceClick(
    private val scope: CoroutineScope,
    private val onceLoadingState: MutableState<Boolean>,
    private val isGroup: Boolean,
    private val conversationId: Int,
    private val msg: NativeMessageDto,
    private val onceTargetIdsState: MutableState<Pair<Int, Int>?>,
    private val onceMessageState: MutableState<NativeConsumeOnceResponse?>,
    private val errorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        onceLoadingState.value = true
        scope.launchSafely {
            try {
                val consumed = if (isGroup) {
                    parseGroupConsumeOnce(ApiClient.api.consumeGroupOnce(conversationId, msg.id).string())
                } else {
                    ApiClient.api.consumePrivateOnce(msg.id)
                }
                if (consumed.ok) {
                    // The pair is (conversationId, messageId), with 0 for private chats. For
                    // example, group 12 and message 40 give (12, 40), while private message 40
                    // gives (0, 40).
                    onceTargetIdsState.value = (if (isGroup) conversationId else 0) to msg.id
                    onceMessageState.value = consumed
                } else {
                    errorState.value = consumed.error ?: "Este contenido ya fue abierto o no está disponible."
                }
            } catch (e: Exception) {
                errorState.value = e.message ?: "No se pudo abrir el contenido."
            }
            onceLoadingState.value = false
        }
    }
}

/** The group endpoint answers raw JSON of the private answer's shape; anything else reads as not ok. */
internal fun parseGroupConsumeOnce(json: String): NativeConsumeOnceResponse =
    runCatching { Gson().fromJson(json, NativeConsumeOnceResponse::class.java) }.getOrNull() ?: NativeConsumeOnceResponse()

/** Tells the server a one-time item was opened where it plays in place (a voice note); failures are ignored. */
internal suspend fun consumePlayedOnce(isGroup: Boolean, conversationId: Int, messageId: Int) {
    runCatching {
        if (isGroup) ApiClient.api.consumeGroupOnce(conversationId, messageId).close() else ApiClient.api.consumePrivateOnce(messageId)
    }
}
