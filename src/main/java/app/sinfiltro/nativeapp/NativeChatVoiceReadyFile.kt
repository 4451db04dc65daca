/*
 * Delegates directly to resolveOrDownloadVoiceFile with the same arguments and returns its File.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import java.io.File

internal suspend fun resolveReadyVoiceFile(context: Context, path: String, groupId: Int, messageId: Int): File =
    resolveOrDownloadVoiceFile(context, path, groupId, messageId)
