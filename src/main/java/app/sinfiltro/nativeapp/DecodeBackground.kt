/*
 * Decodes a group background path through SinfNativeDecoder, then BitmapFactory, into a Bitmap.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Returns null, not an exception, if decoding fails at either step.
 */
internal suspend fun decodeBackground(context: Context, backgroundPath: String): Bitmap? = runCatching {
    val bytes = SinfNativeDecoder.decodeMedia(context, backgroundPath, "fondo_grupo")
    BitmapFactory.decodeByteArray(bytes.bytes, 0, bytes.bytes.size)
}.getOrNull()
