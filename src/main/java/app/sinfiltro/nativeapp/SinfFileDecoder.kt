/*
 * Runs the coordinator's decode-to-cached-file step on the IO dispatcher and returns its result to
 * the suspending caller.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decodeSinfFileInBackground(
    context: Context,
    mediaPath: String,
    mode: String,
    groupId: Int,
    messageId: Int
) = withContext(Dispatchers.IO) {
    SinFiltroMediaLoadCoordinator.decodeToCachedFile(context, mediaPath, mode, groupId, messageId)
}
