/*
 * Deletes one comment when invoked: it launches a coroutine on the given scope, marks the comment
 * as busy, sends an "eliminar" request carrying its id, and then reloads the publication's comment
 * list.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ReplyDeleteAction(
    private val scope: CoroutineScope,
    private val reply: NativePublicationComment,
    private val busyCommentId: MutableIntState,
    private val publicationId: Int,
    private val comments: MutableState<List<NativePublicationComment>>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        scope.launchSafely {
            busyCommentId.intValue = reply.id
            runCatching {
                nativeCommentsRequest(
                    publicationId = publicationId,
                    action = "eliminar",
                    values = mapOf("comentario_id" to reply.id.toString()),
                )
                // The list is reloaded only if the delete request did not throw.
                refreshComments(publicationId) { comments.value = it }
            }.onFailure {
                Toast.makeText(context, it.message ?: "No se pudo eliminar.", Toast.LENGTH_SHORT).show()
            }
            // The busy id is reset to 0 after both success and failure, because runCatching
            // catches the error and only shows it in a toast.
            busyCommentId.intValue = 0
        }
    }
}
