/*
 * Starts a SIN reaction for one message. It first sets the message as the reaction target, with
 * amount "1" and ownership false. It then fetches the wallet info for that message and
 * conversation in the background. On success it fills in balance, total and ownership; otherwise
 * it writes an error text.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeMessageDto

import kotlinx.coroutines.CoroutineScope

internal class StartSinReactionAction(
    private val msg: NativeMessageDto,
    private val scope: CoroutineScope,
    private val sinReactionMessage: MutableState<NativeMessageDto?>,
    private val sinReactionAmount: MutableState<String>,
    private val sinReactionIsOwn: MutableState<Boolean>,
    private val conversationId: Int,
    private val sinReactionBalance: MutableIntState,
    private val sinReactionTotal: MutableIntState,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // These fields are set before the request is launched, so the target and its defaults are
        // in place before any server answer.
        sinReactionMessage.value = msg
        sinReactionAmount.value = "1"
        sinReactionIsOwn.value = false
        scope.launchSafely {
            try {
                val info = ApiClient.api.groupSinReactionInfo(messageId = msg.id, groupId = conversationId)
                if (info.ok) {
                    sinReactionBalance.intValue = info.saldo_usuario
                    sinReactionTotal.intValue = info.total_monedas
                    // Balance, total and ownership change only when the answer has ok set; a
                    // failed answer leaves them as they were.
                    sinReactionIsOwn.value = info.es_propio.nativeApiBoolean()
                } else {
                    // A failed answer or a thrown exception sets the same error field, using a
                    // fixed Spanish text when no message is given.
                    error.value = info.error ?: "No se pudo consultar la billetera SIN."
                }
            } catch (e: Exception) {
                error.value = e.message ?: "No se pudo consultar la billetera SIN."
            }
        }
    }
}
