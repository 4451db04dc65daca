/*
 * Picks a size bound for the context, then samples a decoded SINF file into a Bitmap. The avatar
 * flag overrides any mode.
 */
package app.sinfiltro.nativeapp

import android.graphics.Bitmap

internal fun decodeMediaBitmap(
    media: SinfNativeDecoder.DecodedSinfFile,
    avatar: Boolean,
    mode: String,
): Bitmap? {
    // Modes match case-insensitively. For example, mode "Visor" gives 1600, and an unknown mode
    // gives 1280.
    val maxSize = when {
        avatar -> 320
        mode.equals("sticker", ignoreCase = true) -> 640
        mode.equals("chat", ignoreCase = true) || mode.equals("grupo", ignoreCase = true) -> 960
        mode.equals("feed", ignoreCase = true) || mode.equals("visor", ignoreCase = true) -> 1600
        else -> 1280
    }
    return SinfNativeDecoder.decodeSampledBitmap(media.file, maxSize)
}
