package app.sinfiltro.nativeapp

import android.content.Context
import android.media.MediaMetadataRetriever
import app.sinfiltro.nativeapp.data.ApiClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

private fun detectAudioExtension(
    mimeType: String,
    path: String,
    header: ByteArray,
): String {
    val mime = mimeType.lowercase(Locale.ROOT)
    val p = path.substringBefore('?').substringBefore('#').lowercase(Locale.ROOT)
    return when {
        mime.contains("webm") || p.endsWith(".webm") -> "webm"
        mime.contains("ogg") || mime.contains("opus") || p.endsWith(".ogg") || p.endsWith(".opus") -> "ogg"
        mime.contains("wav") || p.endsWith(".wav") -> "wav"
        mime.contains("aac") || p.endsWith(".aac") -> "aac"
        mime.contains("flac") || p.endsWith(".flac") -> "flac"
        mime.contains("mp4") || mime.contains("m4a") || p.endsWith(".m4a") || p.endsWith(".mp4") -> "m4a"
        mime.contains("mpeg") || mime.contains("mp3") || p.endsWith(".mp3") -> "mp3"
        header.size >= 4 && header[0] == 0x1A.toByte() && header[1] == 0x45.toByte() && header[2] == 0xDF.toByte() && header[3] == 0xA3.toByte() -> "webm"
        header.size >= 4 && header[0] == 0x4F.toByte() && header[1] == 0x67.toByte() && header[2] == 0x67.toByte() -> "ogg"
        header.size >= 4 && header[0] == 0x52.toByte() && header[1] == 0x49.toByte() && header[2] == 0x46.toByte() -> "wav"
        header.size >= 4 && header[0] == 0x66.toByte() && header[1] == 0x4C.toByte() && header[2] == 0x61.toByte() -> "flac"
        header.size >= 8 && header[4] == 0x66.toByte() && header[5] == 0x74.toByte() && header[6] == 0x79.toByte() -> "m4a"
        else -> "mp3"
    }
}

internal fun voiceCacheFileFor(context: Context, path: String, groupId: Int, messageId: Int): File? {
    val clean = path.substringBefore('?').substringBefore('#')
    if (clean.endsWith(".sin", ignoreCase = true)) {
        val kind = if (groupId > 0) "grupo" else "chat"
        return SinfNativeDecoder.findCachedMediaFile(context, path, kind, groupId, messageId)?.file
    }
    val cacheDir = File(context.cacheDir, "sf_voice_cache")
    if (!cacheDir.isDirectory) return null
    val digest = MessageDigest.getInstance("SHA-256")
        .digest("$groupId|$messageId|${path.trim()}".toByteArray(Charsets.UTF_8))
    val shortHash = digest.joinToString("") { "%02x".format(it) }
    return cacheDir.listFiles()?.firstOrNull { f ->
        f.isFile && f.nameWithoutExtension == shortHash && f.length() > 0L
    }?.also { it.setLastModified(System.currentTimeMillis()) }
}

/**
 * Resuelve el audio de una nota de voz: usa caché si existe; si no, descarga y guarda.
 * Para voz .sin difiere a SinFiltroMediaLoadCoordinator.
 */
internal suspend fun resolveOrDownloadVoiceFile(
    context: Context,
    path: String,
    groupId: Int,
    messageId: Int,
): File {
    voiceCacheFileFor(context, path, groupId, messageId)?.let { return it }

    val cleanPath = path.substringBefore('?').substringBefore('#')
    if (cleanPath.endsWith(".sin", ignoreCase = true)) {
        val kind = if (groupId > 0) "grupo" else "chat"
        val resolved = SinFiltroMediaLoadCoordinator.decodeToCachedFile(
            context,
            path,
            kind,
            groupId,
            messageId,
        )
        if (resolved.type != "AUDIO") {
            throw IllegalStateException("El archivo SINF es ${resolved.type}, no audio.")
        }
        return resolved.file
    }

    val urlTrim = path.trim()
    val url = when {
        urlTrim.startsWith("http://", ignoreCase = true) ||
            urlTrim.startsWith("https://", ignoreCase = true) -> urlTrim
        else -> URL(URL("https://app.example/"), if (urlTrim.startsWith("/")) urlTrim else "/$urlTrim").toString()
    }

    val request = Request.Builder()
        .url(url)
        .get()
        .build()

    return ApiClient.authenticatedHttpClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            throw IllegalStateException("No se pudo descargar el audio (${response.code}).")
        }
        val mimeType = response.header("Content-Type").orEmpty()
        val bytes = response.body?.bytes() ?: throw IllegalStateException("Audio vacío.")
        if (bytes.isEmpty()) throw IllegalStateException("La nota de voz está vacía.")

        val ext = detectAudioExtension(mimeType, cleanPath, bytes.take(12).toByteArray())
        val cacheDir = File(context.cacheDir, "sf_voice_cache").apply { mkdirs() }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$groupId|$messageId|$urlTrim".toByteArray(Charsets.UTF_8))
        val shortHash = digest.joinToString("") { "%02x".format(it) }
        val output = File(cacheDir, "$shortHash.$ext")
        val tmp = File(cacheDir, "$shortHash.${System.nanoTime()}.tmp")
        FileOutputStream(tmp).use { it.write(bytes) }
        if (!tmp.renameTo(output)) {
            tmp.copyTo(output, overwrite = true)
            tmp.delete()
        }
        output
    }
}

internal fun probeAudioDurationMs(file: File): Long =
    runCatching {
        MediaMetadataRetriever().run {
            try {
                setDataSource(file.absolutePath)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            } finally {
                release()
            }
        }
    }.getOrDefault(0L)
