/*
 * Decodes a stored attachment into a cached file on the IO dispatcher, so callers suspend instead
 * of blocking the main thread.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class CachedSinfFileLoader(
    private val groupId: Int,
    private val context: Context,
    private val path: String,
    private val messageId: Int
) {
    /** Decodifica el adjunto a un archivo en caché, fuera del hilo principal. */
    suspend fun load(): SinfNativeDecoder.DecodedSinfFile = withContext(Dispatchers.IO) {
        // A positive groupId selects "grupo", and zero or a negative value selects "chat".
        SinFiltroMediaLoadCoordinator.decodeToCachedFile(
            context,
            path,
            if (groupId > 0) "grupo" else "chat",
            groupId,
            messageId
        )
    }
}
