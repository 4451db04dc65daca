/*
 * Sends a reaction for a reply, using the reply's own id both in the request and in the busy mark,
 * then reloads all comments.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Reaccion en una respuesta (se envia el id de la respuesta, no el del
// comentario principal).
internal class ReplyReactionHandler(
    private val scope: CoroutineScope,
    private val reply: NativePublicationComment,
    private val busyCommentId: MutableIntState,
    private val publicationId: Int,
    private val comments: MutableState<List<NativePublicationComment>>,
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(type: String) {
        scope.launchSafely {
            busyCommentId.intValue = reply.id
            runCatching {
                // A reply with id 42 sends comentario_id "42"; the refresh runs only when this
                // request succeeds, otherwise the toast appears.
                nativeCommentsRequest(publicationId, "reaccionar_comentario", mapOf("comentario_id" to reply.id.toString(), "reaccion" to type))
                refreshComments(publicationId) { comments.value = it }
            }.onFailure { Toast.makeText(context, it.message ?: "No se pudo guardar la reacción.", Toast.LENGTH_SHORT).show() }
            // Reset to 0 whether or not the request failed.
            busyCommentId.intValue = 0
        }
    }
}
