/*
 * Sends a reaction of the given type for one comment, then reloads the publication's comments into
 * shared state. While the work runs, busyCommentId holds this comment's id, and any failure is
 * shown as a toast.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Reaccion sobre un comentario principal via la accion "reaccionar_comentario";
// mientras dura, el comentario queda marcado como ocupado.
internal class CommentReactionHandler(
    private val scope: CoroutineScope,
    private val comment: NativePublicationComment,
    private val busyCommentId: MutableIntState,
    private val publicationId: Int,
    private val comments: MutableState<List<NativePublicationComment>>,
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(type: String) {
        scope.launchSafely {
            // Marks this comment busy before the request, overwriting any other id held there.
            busyCommentId.intValue = comment.id
            runCatching {
                nativeCommentsRequest(publicationId, "reaccionar_comentario", mapOf("comentario_id" to comment.id.toString(), "reaccion" to type))
                refreshComments(publicationId) { comments.value = it }
            }.onFailure { Toast.makeText(context, it.message ?: "No se pudo guardar la reacción.", Toast.LENGTH_SHORT).show() }
            // Reached after success or failure, because runCatching absorbs the error; 0 clears
            // the busy mark.
            busyCommentId.intValue = 0
        }
    }
}
