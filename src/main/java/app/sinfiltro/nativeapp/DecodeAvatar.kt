/*
 * Decodes an avatar path through SinfNativeDecoder, then BitmapFactory, into a Bitmap.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Null when decodeMedia throws or the bytes are not a decodable image.
 */
private suspend fun decodeAvatar(context: Context, avatarPath: String): Bitmap? = runCatching {
    val bytes = SinfNativeDecoder.decodeMedia(context, avatarPath, "avatar")
    BitmapFactory.decodeByteArray(bytes.bytes, 0, bytes.bytes.size)
}.getOrNull()
