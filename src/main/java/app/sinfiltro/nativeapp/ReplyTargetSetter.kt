/*
 * Click handler that stores its reply in the shared reply-target state, so the next reply answers
 * that reply.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

// Click sobre un reply para responderle: lo marca como destino de la respuesta.
internal class ReplyTargetSetter(
    private val reply: NativePublicationComment,
    private val replyTarget: MutableState<NativePublicationComment?>,
) : () -> Unit {
    override fun invoke() {
        replyTarget.value = reply
    }
}
