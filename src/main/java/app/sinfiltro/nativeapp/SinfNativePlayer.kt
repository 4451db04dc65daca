/*
 * Loads a post's media off the main thread and turns it into something ready to show: a
 * size-capped bitmap for photos, a cached file for audio and video (with an optional backdrop
 * frame for video), or just type and mime for anything else. Decoding goes through
 * SinFiltroMediaLoadCoordinator first. If that fails in a way that looks like an authorization
 * error and a fallback path exists, SinfNativeDecoder is used instead. The resolved type is
 * reported to the callback before any bitmap or file work starts.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.text.RegexOption

internal suspend fun sinfPublicationResult(
    context: Context,
    postId: Int,
    feedQuality: String,
    fallbackMediaPath: String,
    fallbackMode: String,
    onMediaTypeResolved: ((String) -> Unit)?,
    viewerMode: Boolean,
    fitWithBlur: Boolean,
    autoPlayVideo: Boolean,
): PreparedSinfPublication {
    return withContext(Dispatchers.IO) {
        val decoded = try {
            SinFiltroMediaLoadCoordinator.decodePublication(context, postId, feedQuality, fallbackMediaPath, fallbackMode)
        } catch (primaryError: Exception) {
            val message = primaryError.message.orEmpty()
            val normalizedPath = fallbackMediaPath.trim()
            // On an authorization failure, fall back to decoding the media path directly
            val is403 = message.contains("403") || message.contains("HTTP 403") || message.contains("autorizar", true) || message.contains("permiso", true)
            if (is403 && normalizedPath.isNotBlank()) {
                val boomerangIdRegex = Regex("(?:boomerang_id=|bumeran=|uploads/boomerang/)(\\d+)", RegexOption.IGNORE_CASE)
                // For example, "uploads/boomerang/57" yields 57. No match, or digits that do not
                // fit an Int, yields 0, which sends the path to decodeMedia.
                val boomerangId = boomerangIdRegex.find(normalizedPath)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0

                if (boomerangId > 0 && normalizedPath.contains("boomerang", ignoreCase = true)) {
                    val boomerangDecoded = SinfNativeDecoder.decodeBumeran(context, boomerangId, "360")
                    // Rewraps the boomerang result so both branches produce the same
                    // DecodedSinfBytes type.
                    SinfNativeDecoder.DecodedSinfBytes(boomerangDecoded.bytes, boomerangDecoded.mime, boomerangDecoded.type)
                } else {
                    SinfNativeDecoder.decodeMedia(context, normalizedPath, fallbackMode)
                }
            } else {
                throw primaryError
            }
        }
        // The callback runs on the IO dispatcher thread, not the caller's.
        onMediaTypeResolved?.invoke(decoded.type.uppercase())
        when (decoded.type.uppercase()) {
            "PHOTO" -> {
                val maxDimension = if (viewerMode) 2048 else 1280
                val bitmap = decodeSinfPublicationBitmap(decoded.bytes, maxDimension)
                return@withContext PreparedSinfPublication(
                    mediaType = "PHOTO",
                    mime = decoded.mime,
                    bitmap = bitmap,
                )
            }
            "AUDIO", "VIDEO" -> {
                // The first matching rule wins. For example, "audio/mp4" with type AUDIO gives
                // m4a, while "video/mp4" falls through to mp4.
                val extension = when {
                    decoded.mime.contains("webm", true) -> "webm"
                    decoded.mime.contains("quicktime", true) -> "mov"
                    decoded.mime.contains("ogg", true) -> "ogg"
                    decoded.mime.contains("wav", true) -> "wav"
                    decoded.mime.contains("mp4", true) && decoded.type.equals("AUDIO", true) -> "m4a"
                    decoded.type.equals("AUDIO", true) -> "mp3"
                    else -> "mp4"
                }
                // The name depends only on the post and quality, so repeated calls reuse one cache
                // entry.
                val file = File(context.cacheDir, "sinf_post_${postId}_${feedQuality}.$extension")
                // The file is rewritten only when it is missing or its size differs. Writing to
                // ".tmp" first keeps a half-written file from appearing under the final name, and
                // copying covers a failed rename.
                if (!file.isFile || file.length() != decoded.bytes.size.toLong()) {
                    val tempFile = File(context.cacheDir, file.name + ".tmp")
                    tempFile.outputStream().buffered().use { it.write(decoded.bytes) }
                    if (!tempFile.renameTo(file)) {
                        tempFile.copyTo(file, overwrite = true)
                        tempFile.delete()
                    }
                }
                // A backdrop frame is extracted only for video, and only when blurred fitting is
                // on or autoplay is off.
                val backdropBitmap = if (decoded.type.equals("VIDEO", true) && (fitWithBlur || !autoPlayVideo)) {
                    feedVideoBackdropBitmap(file)
                } else {
                    null
                }
                return@withContext PreparedSinfPublication(
                    mediaType = decoded.type.uppercase(),
                    mime = decoded.mime,
                    file = file,
                    backdropBitmap = backdropBitmap,
                )
            }
            else -> {
                return@withContext PreparedSinfPublication(
                    mediaType = decoded.type.uppercase(),
                    mime = decoded.mime,
                )
            }
        }
    }
}

/**
 * Stickers are capped at 512 pixels, using the same sampled decoder.
 */
internal fun decodeStickerBitmap(file: File): Bitmap? = SinfNativeDecoder.decodeSampledBitmap(file, 512)
