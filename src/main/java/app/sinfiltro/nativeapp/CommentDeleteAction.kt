/*
 * Deletes one comment on the server, then reloads the comment list into shared state, keeping the
 * comment marked busy meanwhile.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Borrar comentario via la accion "eliminar"; despues se recarga la lista.
internal class CommentDeleteAction(
    private val scope: CoroutineScope,
    private val comment: NativePublicationComment,
    private val busyCommentId: MutableIntState,
    private val publicationId: Int,
    private val comments: MutableState<List<NativePublicationComment>>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        scope.launchSafely {
            busyCommentId.intValue = comment.id
            runCatching {
                // If this request throws, refreshComments is skipped and the toast shows the error
                // message or the fallback text.
                nativeCommentsRequest(publicationId, "eliminar", mapOf("comentario_id" to comment.id.toString()))
                refreshComments(publicationId) { comments.value = it }
            }.onFailure { Toast.makeText(context, it.message ?: "No se pudo eliminar.", Toast.LENGTH_SHORT).show() }
            // Always cleared afterwards, so a failed delete does not leave the comment stuck busy.
            busyCommentId.intValue = 0
        }
    }
}
