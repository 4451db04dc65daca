/*
 * Returns the File that voiceCacheFileFor gives for this path and these ids.
 */
package app.sinfiltro.nativeapp

import android.content.Context

import java.io.File

internal suspend fun resolveLocalVoiceFile(context: Context, path: String, groupId: Int, messageId: Int): File? =
	voiceCacheFileFor(context, path, groupId, messageId)
