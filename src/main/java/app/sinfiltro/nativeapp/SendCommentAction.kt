/*
 * Posts a comment on a publication, optionally as a reply. After the request succeeds it clears
 * the draft and the reply target and reloads the comments; a failure shows a toast instead.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class SendCommentAction(
    private val message: String,
    private val publicationId: Int,
    private val replyTargetState: MutableState<NativePublicationComment?>,
    private val draftState: MutableState<String>,
    private val commentsState: MutableState<List<NativePublicationComment>>,
    private val context: Context,
    private val sendingState: MutableState<Boolean>,
) {
    suspend fun send() {
        runCatching {
            // A reply names its parent's id and username beside the text; the server threads it.
            val replyTarget = replyTargetState.value
            val payload = replyTarget?.let {
                mapOf("comentario_padre_id" to it.id.toString(), "parent_username" to it.username, "comentario" to message)
            } ?: mapOf("comentario" to message)
            nativeCommentsRequest(
                publicationId = publicationId,
                action = "comentar",
                values = payload,
            )
            // These are cleared only after the request succeeds, so a failed post keeps both the
            // draft and the reply target.
            draftState.value = ""
            replyTargetState.value = null
            refreshComments(publicationId) { commentsState.value = it }
        }.onFailure {
            Toast.makeText(context, it.message ?: "No se pudo publicar el comentario.", Toast.LENGTH_SHORT).show()
        }
        // This runs after either outcome; send only clears the sending flag and never sets it.
        sendingState.value = false
    }
}
