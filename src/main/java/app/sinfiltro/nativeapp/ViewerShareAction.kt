/*
 * Shares a post as plain text. It builds a link from the post id, wraps it in an ACTION_SEND
 * intent and starts the system chooser with a Spanish title.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.layout.BoxScope

import app.sinfiltro.nativeapp.data.PostDto

internal class ViewerShareAction(
    private val post: PostDto,
    private val thisBox: BoxScope,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val shareUrl = "https://social-app.example/index.php?publicacion=" + post.id
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareUrl)
        }
        // Any exception from starting the chooser is caught and discarded, so a failed share
        // changes nothing on screen.
        runCatching {
            context.startActivity(Intent.createChooser(send, "Compartir publicación"))
        }
    }
}
