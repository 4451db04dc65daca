/*
 * Posts a comment on a publication, optionally as a reply. After the request succeeds it clears
 * the draft and the reply target and reloads the comments; a failure shows a toast instead.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

private class SendCommentAction(
    private val message: String,
    private val publicationId: Int,
    private val replyTargetDelegate: MutableState<NativePublicationComment?>,
    private val draftDelegate: MutableState<String>,
    private val commentsDelegate: MutableState<List<NativePublicationComment>>,
    private val context: Context,
    private val sendingDelegate: MutableState<Boolean>,
) {
    suspend fun send() {
        runCatching {
            val replyTarget = getReplyTarget(replyTargetDelegate)
            val limitedMessage = if (replyTarget == null) {
                message
            } else {
                "@${replyTarget.username} \u200B[reply:${replyTarget.id}]\u200B $message"
            }
            nativeCommentsRequest(
                publicationId = publicationId,
                action = "agregar",
                fields = mapOf("comentario" to limitedMessage),
            )
            // These are cleared only after the request succeeds, so a failed post keeps both the
            // draft and the reply target.
            setDraft(draftDelegate, "")
            setReplyTarget(replyTargetDelegate, null)
            refreshComments(publicationId, commentsDelegate)
        }.onFailure {
            Toast.makeText(context, it.message ?: "No se pudo publicar el comentario.", Toast.LENGTH_SHORT).show()
        }
        // This runs after either outcome; send only clears the sending flag and never sets it.
        setSending(sendingDelegate, false)
    }
}
