/*
 * Decodes a SINF media reference to a cached file, rejects anything not typed PHOTO, then samples
 * that file into a Bitmap with bound 2048.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.graphics.Bitmap

internal suspend fun decodeSinfNativeImage(
    context: Context,
    mediaPath: String,
    mode: String,
    groupId: Int,
    messageId: Int,
): Bitmap {
    val decoded = SinFiltroMediaLoadCoordinator.decodeToCachedFile(
        context,
        mediaPath,
        mode,
        groupId,
        messageId
    )
    // Non-photo types fail here with IllegalArgumentException, before any bitmap work is done.
    require(decoded.type == "PHOTO") { "El archivo SINF es ${decoded.type}, no una fotografía." }
    // A null bitmap becomes an IllegalStateException, so callers never get null back.
    return SinfNativeDecoder.decodeSampledBitmap(decoded.file, 2048)
        ?: error("El archivo se descifró, pero Android no pudo decodificar la imagen.")
}
