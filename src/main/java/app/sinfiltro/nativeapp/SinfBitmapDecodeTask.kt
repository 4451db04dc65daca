/*
 * Turns a decoded attachment's file into a sampled bitmap, or null.
 */
package app.sinfiltro.nativeapp

import android.graphics.Bitmap

private class SinfBitmapDecodeTask(private val media: SinfNativeDecoder.DecodedSinfFile) {
    fun decode(): Bitmap? = SinfNativeDecoder.decodeSampledBitmap(media.file, 1600)
}
