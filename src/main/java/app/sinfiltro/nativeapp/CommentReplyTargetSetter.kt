/*
 * Click handler that stores its comment in the shared reply-target state, replacing whatever
 * target was selected before.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

// Click sobre un comentario para responderle: lo marca como destino de la respuesta.
internal class CommentReplyTargetSetter(
    private val comment: NativePublicationComment,
    private val replyTarget: MutableState<NativePublicationComment?>,
) : () -> Unit {
    override fun invoke() {
        replyTarget.value = comment
    }
}
