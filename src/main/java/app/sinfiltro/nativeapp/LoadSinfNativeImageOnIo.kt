/*
 * Runs the SINF image decode on the IO dispatcher and suspends the caller until the Bitmap is
 * ready. Any exception from the decode reaches the caller unchanged.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.graphics.Bitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadSinfNativeImageOnIo(
    context: Context,
    mediaPath: String,
    mode: String,
    groupId: Int,
    messageId: Int,
): Bitmap = withContext(Dispatchers.IO) {
    decodeSinfNativeImage(
        context = context,
        mediaPath = mediaPath,
        mode = mode,
        groupId = groupId,
        messageId = messageId
    )
}
