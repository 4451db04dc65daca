/*
 * Turns server media references into decrypted bytes, files or bitmaps for the app's encrypted
 * SINF media. Most public entry points build a player URL and check OfflineSinfMediaCache. On a
 * miss they call fetchAndDecrypt, which sends the lazily created session RSA public key, reads
 * JSON metadata, gets the encrypted blob through loadOrDownloadEncryptedSinf, unwraps the AES key
 * with the session private key, decrypts in one GCM pass or per chunk through decryptV2, and
 * checks the plaintext SHA-256. decodeToCachedFile writes that plaintext to a per-key file plus a
 * .meta JSON sidecar, which findCachedMediaFile reads back without network access. decodeBumeran
 * runs the same steps on its own endpoint with its own blob cache.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import app.sinfiltro.nativeapp.data.ApiClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Semaphore
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Holds no state except the session RSA key pair and the decode semaphore, and every caller in the
 * process shares both.
 */
object SinfNativeDecoder {
    /**
     * Plaintext held in memory; type is the upper-case kind set by fetchAndDecrypt or
     * decodeBumeran, such as PHOTO, VIDEO, AUDIO or STICKER.
     */
    data class DecodedSinfBytes(
        val bytes: ByteArray,
        val mime: String,
        val type: String,
    )

    /**
     * Plaintext already on disk from decodeToCachedFile; mime and type come from the .meta sidecar
     * or from the decode that wrote the file.
     */
    data class DecodedSinfFile(
        val file: File,
        val mime: String,
        val type: String,
    )

    /**
     * One permit, so only one fetchAndDecrypt runs at a time across all threads; other callers
     * block in acquire until the running one releases in its finally block.
     */
    private val decodeSemaphore = Semaphore(1)
    /**
     * Created once per process on first use and kept only in memory. The server wraps each file's
     * AES key to the public half, so a wrapped key can only be opened in the process that sent
     * this public key, and fetchAndDecrypt asks for fresh metadata with it on every call.
     */
    private val sessionRsaKeyPair: KeyPair by lazy {
        KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    }
    /**
     * X.509 encoding of the public key in URL-safe Base64 without wrapping or padding, so it fits
     * in a query parameter.
     */
    private val sessionPublicKeyB64: String by lazy {
        Base64.encodeToString(sessionRsaKeyPair.public.encoded, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /**
     * Read on every request instead of stored, so each call uses whatever client
     * ApiClient.authenticatedHttpClient returns at that moment.
     */
    private val client: OkHttpClient
        get() {
            return ApiClient.authenticatedHttpClient
        }

    /**
     * Reads only the bounds first, then picks the smallest power-of-two sample size that brings
     * the larger side to maxDim or less. Example: a 5000x3000 file with maxDim 1800 tries 5000/1
     * and 5000/2=2500, both over 1800, then 5000/4=1250, so it decodes at sample 4, about
     * 1250x750. If the bounds pass reads no size, the loop never runs and sample stays 1. Any
     * exception becomes null.
     */
    fun decodeSampledBitmap(file: File, maxDim: Int = 1800): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        val largest = maxOf(bounds.outWidth, bounds.outHeight)
        while (largest / sample > maxDim) sample *= 2
        BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        })
    }.getOrNull()

    /**
     * Returns an entry only when the .meta sidecar exists and the data file named by its ext field
     * exists and is non-empty. Reading sets the data file's modification time to now, and
     * trimDecodedCacheIfNeeded uses that time as the file's age, so recently read entries are
     * removed last. Missing mime and type fall back to application/octet-stream and PHOTO. A
     * malformed sidecar throws, and the caller's runCatching turns that into null.
     */
    private fun readDecodedDirEntry(dir: File, key: String): DecodedSinfFile? {
        if (!dir.isDirectory) return null
        val meta = File(dir, "$key.meta")
        if (!meta.isFile) return null
        val json = JSONObject(meta.readText())
        val ext = json.optString("ext", "bin")
        val file = File(dir, "$key.$ext")
        if (!file.isFile || file.length() <= 0L) return null
        file.setLastModified(System.currentTimeMillis())
        return DecodedSinfFile(
            file = file,
            mime = json.optString("mime", "application/octet-stream"),
            type = json.optString("type", "PHOTO").uppercase(),
        )
    }

    /**
     * Búsqueda en caché sin tocar la red.
     */
    fun findCachedMediaFile(
        context: Context,
        mediaPath: String,
        mode: String,
        groupId: Int = 0,
        messageId: Int = 0,
    ): DecodedSinfFile? = runCatching {
        // The permanent image directory is checked before the trimmed cache directory;
        // decodeToCachedFile writes each key to only one of the two, chosen by whether the media
        // is an image.
        val key = decodedCacheKey(mediaPath, mode, groupId, messageId)
        val permanentDir = File(context.filesDir, "sf_permanent_media")
        readDecodedDirEntry(permanentDir, key)
            ?: readDecodedDirEntry(File(context.cacheDir, "sf_decoded_media"), key)
    }.getOrNull()

    /**
     * Returns the on-disk plaintext for a media reference, decoding and storing it on a miss. The
     * cache is checked once without a lock and again inside the per-key lock object from
     * SinfFastSessionCache.lockFor. Concurrent callers for the same key therefore decode once, and
     * the rest find the file that was written. When both groupId and messageId are positive it
     * decodes the group message, and any failure there falls back to decodeMedia on the path.
     */
    fun decodeToCachedFile(
        context: Context,
        mediaPath: String,
        mode: String,
        groupId: Int = 0,
        messageId: Int = 0,
    ): DecodedSinfFile {
        findCachedMediaFile(context, mediaPath, mode, groupId, messageId)?.let { return it }
        val key = decodedCacheKey(mediaPath, mode, groupId, messageId)
        synchronized(SinfFastSessionCache.lockFor(key)) {
            findCachedMediaFile(context, mediaPath, mode, groupId, messageId)?.let { return it }
            val decoded = if (groupId > 0 && messageId > 0) {
                runCatching { decodeGroupMessage(context, groupId, messageId) }
                    .getOrElse {
                        // Si falla el mensaje de grupo, se descifra directamente por la ruta.
                        decodeMedia(context, mediaPath, mode)
                    }
            } else decodeMedia(context, mediaPath, mode)
            val extension = extensionForDecoded(decoded.mime, decoded.type, mediaPath)
            val isImage = decoded.type.equals("PHOTO", true) || decoded.mime.startsWith("image/", true)
            // Images go to filesDir and are never trimmed here; all other media goes to cacheDir,
            // which trimDecodedCacheIfNeeded keeps bounded.
            val baseDir = if (isImage) {
                File(context.filesDir, "sf_permanent_media")
            } else {
                File(context.cacheDir, "sf_decoded_media")
            }
            baseDir.mkdirs()
            val target = File(baseDir, "$key.$extension")
            // A unique temporary name per attempt means a partly written file never carries the
            // final name; when the rename does not succeed, the temp is copied over the target and
            // then removed.
            val tmp = File(baseDir, "$key.${System.nanoTime()}.tmp")
            tmp.outputStream().use { it.write(decoded.bytes) }
            if (!tmp.renameTo(target)) {
                tmp.copyTo(target, overwrite = true)
                tmp.delete()
            }
            // The sidecar is written only after the data file is in place, and readers look for
            // the sidecar first, so an entry is not visible until its data exists.
            File(baseDir, "$key.meta").writeText(
                JSONObject()
                    .put("mime", decoded.mime)
                    .put("type", decoded.type)
                    .put("ext", extension)
                    .toString()
            )
            if (!isImage) trimDecodedCacheIfNeeded(baseDir)
            return DecodedSinfFile(target, decoded.mime, decoded.type)
        }
    }

    /**
     * Builds a stable key: the SHA-256 of group id, message id, lower-cased mode and trimmed path
     * joined by '|', as 64 lowercase hex characters. Example: groupId 0, messageId 0, mode Chat
     * and path " uploads/chat/a.jpg " hash the string 0|0|chat|uploads/chat/a.jpg, so mode case
     * and surrounding spaces do not change the key.
     */
    private fun decodedCacheKey(mediaPath: String, mode: String, groupId: Int, messageId: Int): String {
        val normalizedMode = mode.lowercase(Locale.ROOT)
        val identity = "$groupId|$messageId|$normalizedMode|${mediaPath.trim()}"
        return MessageDigest.getInstance("SHA-256")
            .digest(identity.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Picks the extension from the upper-cased type. The MIME type is tested first and the
     * lower-cased path without query or fragment second. For photos and any other type only the
     * MIME type counts, and unknown values give jpg. Order matters for audio: audio/opus gives
     * ogg, and audio/mp4 reaches the mp4 test only after webm, ogg, wav, aac and flac fail, giving
     * m4a. Stickers always get sfs.
     */
    private fun extensionForDecoded(mime: String, type: String, path: String): String {
        val value = mime.lowercase(Locale.ROOT)
        val cleanPath = path.substringBefore('?').substringBefore('#').lowercase(Locale.ROOT)
        return when (type.uppercase(Locale.ROOT)) {
            "VIDEO" -> when {
                "webm" in value || cleanPath.endsWith(".webm") -> "webm"
                "quicktime" in value || cleanPath.endsWith(".mov") -> "mov"
                else -> "mp4"
            }
            "STICKER" -> "sfs"
            "AUDIO" -> when {
                "webm" in value || cleanPath.endsWith(".webm") -> "webm"
                "ogg" in value || "opus" in value || cleanPath.endsWith(".ogg") -> "ogg"
                "wav" in value || cleanPath.endsWith(".wav") -> "wav"
                "aac" in value || cleanPath.endsWith(".aac") -> "aac"
                "flac" in value || cleanPath.endsWith(".flac") -> "flac"
                "mp4" in value || "m4a" in value || cleanPath.endsWith(".m4a") -> "m4a"
                else -> "mp3"
            }
            else -> when {
                "png" in value -> "png"
                "webp" in value -> "webp"
                "gif" in value -> "gif"
                else -> "jpg"
            }
        }
    }

    /**
     * Acts only when the directory holds more than 90 MiB or more than 80 data files, with
     * sidecars and temp files not counted. It then deletes data files oldest first by modification
     * time until the total is at most 65 MiB and at most 60 files, and it removes each file's
     * sidecar too. The gap between trigger and target levels means a trim is not repeated on every
     * write. Any I/O exception is swallowed by runCatching.
     */
    private fun trimDecodedCacheIfNeeded(cacheDir: File) {
        runCatching {
            val maxBytes = 90L * 1024L * 1024L
            val maxFiles = 80
            val trimBytes = 65L * 1024L * 1024L
            val trimFiles = 60
            val files = cacheDir.listFiles()
                .orEmpty()
                .filter { it.isFile && !it.name.endsWith(".meta") && !it.name.endsWith(".tmp") }
            var totalBytes = files.sumOf { it.length() }
            if (totalBytes <= maxBytes && files.size <= maxFiles) return@runCatching
            var fileCount = files.size
            // Example: 85 files totalling 70 MiB exceed the 80-file trigger, so at least the 25
            // oldest go, and more if the rest still exceed 65 MiB.
            for (file in files.sortedBy { it.lastModified() }) {
                if (totalBytes <= trimBytes && fileCount <= trimFiles) break
                val sizeToRemove = file.length()
                // For a name like key.ext this gives the key, which names the sidecar; the
                // counters drop only when the delete succeeds, so an undeletable file is skipped.
                val baseName = file.nameWithoutExtension
                if (file.delete()) {
                    File(cacheDir, "$baseName.meta").delete()
                    totalBytes -= sizeToRemove
                    fileCount--
                }
            }
        }
    }

    /**
     * Decrypts through decodeMedia, requires the type to be exactly PHOTO, and decodes at full
     * size, unlike decodeSampledBitmap.
     */
    fun decode(context: Context, mediaPath: String, mode: String): Bitmap {
        val decoded = decodeMedia(context, mediaPath, mode)
        require(decoded.type == "PHOTO") { "El archivo SINF es ${decoded.type}, no una fotografía." }
        return BitmapFactory.decodeByteArray(decoded.bytes, 0, decoded.bytes.size)
            ?: error("El archivo se descifró, pero Android no pudo decodificar la imagen.")
    }

    /**
     * Maps a media path or URL to a server folder and file name, builds the player request, and
     * returns the bytes from OfflineSinfMediaCache or fetchAndDecrypt. The file name is the
     * URI-decoded last path segment and must have a non-blank extension. A path ending in a slash,
     * or a name without a dot, throws before any cache lookup.
     */
    fun decodeMedia(context: Context, mediaPath: String, mode: String): DecodedSinfBytes {
        val uri = Uri.parse(mediaPath)
        // For an opaque URI uri.path is null, so query and fragment are cut off by hand;
        // backslashes become slashes so both separator styles split the same way.
        val rawPath = uri.path ?: mediaPath.substringBefore('?').substringBefore('#')
        val cleanPath = rawPath.replace('\\', '/')
        val fileName = Uri.decode(cleanPath.substringAfterLast('/'))
        require(fileName.isNotBlank()) { "Ruta multimedia inválida." }
        require(fileName.substringAfterLast('.', "").isNotBlank()) {
            "Archivo multimedia sin extensión."
        }
        val normalizedUploadPath = cleanPath.lowercase(Locale.ROOT)
        val folder = when {
            "uploads/perfiles/fondos/" in normalizedUploadPath -> "fondos"
            "uploads/perfiles/" in normalizedUploadPath -> "perfiles"
            "uploads/portadas/" in normalizedUploadPath -> "portadas"
            "uploads/historias_grupos/" in normalizedUploadPath -> "historias_grupos"
            "uploads/historias/" in normalizedUploadPath -> "historias"
            "uploads/chat_grupos/" in normalizedUploadPath -> "chat_grupos"
            "uploads/chat/" in normalizedUploadPath -> "chat"
            "uploads/boomerang/" in normalizedUploadPath -> "boomerang"
            "uploads/publicaciones/" in normalizedUploadPath -> "publicaciones"
            "uploads/stickers/" in normalizedUploadPath -> "stickers"
            mode.lowercase(Locale.ROOT) == "fondo_grupo" -> "publicaciones"
            mode.lowercase(Locale.ROOT) == "portada" -> "portadas"
            mode.lowercase(Locale.ROOT) == "avatar_grupo" -> "chat_grupos"
            mode.lowercase(Locale.ROOT) == "grupo" -> "chat_grupos"
            mode.lowercase(Locale.ROOT) == "historia" -> "historias"
            mode.lowercase(Locale.ROOT) == "audio_chat" -> "chat"
            mode.lowercase(Locale.ROOT) == "sticker" -> "stickers"
            mode.lowercase(Locale.ROOT) == "chat" -> "chat"
            else -> "perfiles"
        }
        val urlBuilder = ENDPOINT.newBuilder()
            .addPathSegments(API_ENDPOINT)
            .addQueryParameter("api", "datos")
            .addQueryParameter("media", "1")
            .addQueryParameter("folder", folder)
            .addQueryParameter("file", fileName)
            .addQueryParameter("modo", mode)
        // Only a positive integer story_id is passed on; archive and preview are copied exactly as
        // given.
        uri.getQueryParameter("story_id")?.toIntOrNull()?.takeIf { it > 0 }?.let {
            urlBuilder.addQueryParameter("story_id", it.toString())
        }
        uri.getQueryParameter("archive")?.let { urlBuilder.addQueryParameter("archive", it) }
        uri.getQueryParameter("preview")?.let { urlBuilder.addQueryParameter("preview", it) }
        // Boomerang files get the quality from the path, or auto, except when the mode is
        // miniatura, compared here with exact case.
        if (folder == "boomerang" && mode != "miniatura") {
            urlBuilder.addQueryParameter("quality", uri.getQueryParameter("quality") ?: "auto")
        }
        val url = urlBuilder.build()
        // The offline lookup comes after URL building, so an invalid path throws even if something
        // is cached. The key uses the lower-cased mode and the trimmed original path, not the
        // built URL.
        val cacheKey = "media|${mode.lowercase(Locale.ROOT)}|${mediaPath.trim()}"
        OfflineSinfMediaCache.load(context, cacheKey)?.let { return it }
        return fetchAndDecrypt(context, url).also { OfflineSinfMediaCache.save(context, cacheKey, it) }
    }

    /**
     * Fetches and decrypts a boomerang video through the boomerangs endpoint. It does not take the
     * decode semaphore, and it caches the encrypted blob itself under filesDir/boomerang_sin.
     */
    fun decodeBumeran(
        context: Context,
        boomerangId: Int,
        quality: String = "auto",
    ): DecodedSinfBytes {
        require(boomerangId > 0) { "Bumerán inválido." }
        // Qualities other than auto, 360, 480 and 720 become auto; the lower-cased value also goes
        // into the blob file name.
        val safeQuality = quality.lowercase(Locale.ROOT)
            .let { if (it in FeedVideoQualitySettings.allowed) it else "auto" }

        val metadataUrl = ENDPOINT.newBuilder()
            .addPathSegments("boomerangs/index.php")
            .addQueryParameter("accion", "sin_datos")
            .addQueryParameter("boomerang_id", boomerangId.toString())
            .addQueryParameter("public_key", sessionPublicKeyB64)
            .addQueryParameter("quality", safeQuality)
            .build()
        val metadata = JSONObject(
            execute(
                Request.Builder()
                    .url(metadataUrl)
                    .header("Accept", "application/json")
                    .header("X-Requested-With", "XMLHttpRequest")
                    .header("X-SINF-Client", "native")
                    .build(),
            ),
        )
        if (!metadata.optBoolean("ok")) {
            error(metadata.optString("error", "No se pudieron obtener los datos SINF."))
        }
        val fileSize = metadata.getLong("file_size")
        val dataOffset = metadata.getInt("data_offset")
        // The size must be from 13 bytes to 1 GiB, and this is checked before anything is read
        // from disk or downloaded.
        require(fileSize in 13..(1024 * 1024 * 1024)) { "Tamaño SINF no válido." }
        val cacheRoot = File(context.filesDir, "boomerang_sin").apply { mkdirs() }
        val expectedHash = metadata.optString("hash", "").lowercase(Locale.ROOT)
        require(expectedHash.isNotBlank()) { "El servidor no indicó el SHA-256 del Bumerán." }
        // The name joins id, quality, size and the first 16 hex characters of the plaintext hash,
        // so changed server content gets a new file instead of reusing an old blob. Example: id
        // 42, quality auto and 5000000 bytes give 42_auto_5000000_ followed by those 16 characters
        // and .sin.
        val encryptedFile = File(
            cacheRoot,
            "${boomerangId}_${safeQuality}_${fileSize}_${expectedHash.take(16)}.sin",
        )
        // A stored blob is reused only if it has exactly fileSize bytes, is longer than dataOffset
        // and starts with the ASCII letters S, I, N, F. Otherwise it is deleted and downloaded
        // again.
        var encrypted = encryptedFile.takeIf { it.isFile && it.length() == fileSize }
            ?.let { runCatching { it.readBytes() }.getOrNull() }
        if (
            encrypted == null ||
            encrypted.size <= dataOffset ||
            !(encrypted[0] == 'S'.code.toByte() && encrypted[1] == 'I'.code.toByte() &&
                encrypted[2] == 'N'.code.toByte() && encrypted[3] == 'F'.code.toByte())
        ) {
            encryptedFile.delete()
            // The binary request repeats the metadata parameters without public_key and adds
            // binary=1.
            val binaryUrl = metadataUrl.newBuilder()
                .removeAllQueryParameters("public_key")
                .addQueryParameter("binary", "1")
                .build()
            encrypted = executeBytes(
                Request.Builder()
                    .url(binaryUrl)
                    .header("Accept", "application/octet-stream")
                    .header("X-SINF-Client", "native")
                    .build(),
            )
            require(encrypted.size.toLong() == fileSize && encrypted.size > dataOffset) {
                "El archivo .sin descargado está incompleto."
            }
            require(
                encrypted[0] == 'S'.code.toByte() && encrypted[1] == 'I'.code.toByte() &&
                    encrypted[2] == 'N'.code.toByte() && encrypted[3] == 'F'.code.toByte(),
            ) { "Cabecera SINF inválida." }
            // Written only after the size and header checks pass, and written directly rather than
            // through a temp file.
            encryptedFile.outputStream().use { it.write(encrypted) }
        }
        val encryptedAesKey = metadata.getString("encrypted_key").decodeB64()
        // Unwraps the AES key with the session private key using RSA-OAEP; the parameters are
        // spelled out so both the digest and MGF1 use SHA-1.
        val aesKey = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").run {
            init(
                Cipher.DECRYPT_MODE,
                sessionRsaKeyPair.private,
                OAEPParameterSpec(
                    "SHA-1",
                    "MGF1",
                    java.security.spec.MGF1ParameterSpec.SHA1,
                    PSource.PSpecified.DEFAULT,
                ),
            )
            doFinal(encryptedAesKey)
        }
        // Version 1 is one GCM stream: the ciphertext after dataOffset goes in first and the
        // separately sent tag last, because Java GCM decryption expects the tag at the end of its
        // input. doFinal checks the tag and throws on mismatch. Version 2 goes to decryptV2, and
        // any other version throws.
        val version = metadata.optInt("version", 1)
        val plain = when (version) {
            1 -> {
                val iv = metadata.getString("iv").decodeB64()
                val tag = metadata.getString("tag").decodeB64()
                Cipher.getInstance("AES/GCM/NoPadding").run {
                    init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv))
                    // The initial buffer capacity is the ciphertext length, at least 64 bytes.
                    val output = ByteArrayOutputStream((encrypted.size - dataOffset).coerceAtLeast(64))
                    update(encrypted, dataOffset, encrypted.size - dataOffset)?.let(output::write)
                    update(tag)?.let(output::write)
                    doFinal()?.let(output::write)
                    output.toByteArray()
                }
            }
            2 -> decryptV2(encrypted, dataOffset, aesKey, metadata)
            else -> error("Versión SINF no compatible.")
        }
        // The SHA-256 of the plaintext, as lowercase hex, must equal the server's hash exactly, or
        // the call fails.
        val actualHash = MessageDigest.getInstance("SHA-256")
            .digest(plain)
            .joinToString("") { "%02x".format(it) }
        check(expectedHash == actualHash) { "La verificación SHA-256 del Bumerán falló." }
        return DecodedSinfBytes(
            bytes = plain,
            mime = metadata.optString("mime", "video/mp4"),
            type = metadata.optString("tipo", "VIDEO").uppercase(),
        )
    }

    /**
     * Decrypts a group chat message's media by group and message id, or in inspection mode. The
     * offline cache is read first. If the download fails, it is read once more before the original
     * exception is rethrown, so an entry saved by another caller in the meantime is still
     * returned.
     */
    fun decodeGroupMessage(
        context: Context,
        groupId: Int,
        messageId: Int,
        inspection: Boolean = false,
    ): DecodedSinfBytes {
        require(groupId > 0 && messageId > 0) { "Grupo o mensaje inválido." }
        val url = ENDPOINT.newBuilder()
            .addPathSegments(API_ENDPOINT)
            .addQueryParameter("api", "datos")
            .addQueryParameter("modo", if (inspection) "inspeccion" else "grupo")
            .addQueryParameter("grupo_id", groupId.toString())
            .addQueryParameter("mensaje_id", messageId.toString())
            .build()
        val cacheKey = "group|$groupId|$messageId|$inspection"
        OfflineSinfMediaCache.load(context, cacheKey)?.let { return it }
        return try {
            fetchAndDecrypt(context, url).also { OfflineSinfMediaCache.save(context, cacheKey, it) }
        } catch (error: Exception) {
            OfflineSinfMediaCache.load(context, cacheKey) ?: throw error
        }
    }

    /**
     * With a positive postId it fetches the post in viewer mode, keyed by id and quality.
     * Otherwise it decodes fallbackMediaPath through decodeMedia under the same key decodeMedia
     * itself uses. On a download failure it first retries the offline cache. It falls back to the
     * path only when the error message mentions 403 or autorizar, which matches the HTTP code text
     * built by execute; other failures are rethrown.
     */
    fun decodePublication(
        context: Context,
        postId: Int,
        quality: String = "auto",
        fallbackMediaPath: String = "",
        fallbackMode: String = "visor",
    ): DecodedSinfBytes {
        val fallback = fallbackMediaPath.trim()
        val cacheKey = if (postId > 0) "publication|$postId|$quality" else "media|${fallbackMode.lowercase(Locale.ROOT)}|$fallback"
        OfflineSinfMediaCache.load(context, cacheKey)?.let { return it }
        if (postId > 0) {
            // The cache key keeps quality as passed, while the URL replaces any value outside the
            // list with auto.
            val url = ENDPOINT.newBuilder()
                .addPathSegments(API_ENDPOINT)
                .addQueryParameter("api", "datos")
                .addQueryParameter("id", postId.toString())
                .addQueryParameter("modo", "visor")
                .addQueryParameter("visor", "1")
                .addQueryParameter("quality", quality.takeIf { it in FeedVideoQualitySettings.allowed } ?: "auto")
                .build()
            return try {
                fetchAndDecrypt(context, url).also { OfflineSinfMediaCache.save(context, cacheKey, it) }
            } catch (error: Exception) {
                OfflineSinfMediaCache.load(context, cacheKey)?.let { return it }
                if (fallback.isNotBlank() && error.message.orEmpty().let { "403" in it || "HTTP 403" in it || "autorizar" in it }) {
                decodeMedia(context, fallback, fallbackMode)
                } else throw error
            }
        }
        require(fallback.isNotBlank()) { "ID de publicación inválido." }
        return decodeMedia(context, fallback, fallbackMode)
    }

    /**
     * Requests a post's audio in audio_feed mode. The server may answer with format DIRECT, and
     * fetchAndDecrypt then downloads the audio without decryption.
     */
    fun decodePublicationAudio(context: Context, postId: Int): DecodedSinfBytes {
        require(postId > 0) { "ID de publicación inválido." }
        val url = ENDPOINT.newBuilder()
            .addPathSegments(API_ENDPOINT)
            .addQueryParameter("api", "datos")
            .addQueryParameter("id", postId.toString())
            .addQueryParameter("modo", "audio_feed")
            .build()
        val cacheKey = "publication-audio|$postId"
        OfflineSinfMediaCache.load(context, cacheKey)?.let { return it }
        return fetchAndDecrypt(context, url).also { OfflineSinfMediaCache.save(context, cacheKey, it) }
    }

    /**
     * profileId is only checked to be positive; the request itself depends only on mediaPath and
     * the audio_feed mode.
     */
    fun decodeProfileAudio(context: Context, mediaPath: String, profileId: Int): DecodedSinfBytes {
        require(profileId > 0) { "Perfil inválido." }
        return decodeMedia(context, mediaPath, "audio_feed")
    }

    /**
     * Runs a two-step exchange: a JSON metadata request carrying the session public key, then the
     * encrypted blob from the same URL with binary=1 and full=1. The whole exchange, decryption
     * included, runs while holding the single semaphore permit.
     */
    private fun fetchAndDecrypt(context: Context, baseUrl: okhttp3.HttpUrl): DecodedSinfBytes {
        decodeSemaphore.acquire()
        try {
        val metadataUrl = baseUrl.newBuilder().addQueryParameter("public_key", sessionPublicKeyB64).build()
        val request = Request.Builder()
            .url(metadataUrl)
            .header("Accept", "application/json")
            .header("X-SINF-Client", "native")
            .build()
        val metadata = JSONObject(execute(request))
        if (!metadata.optBoolean("ok")) {
            error(metadata.optString("error", "El servidor rechazó el archivo SINF."))
        }

        // A DIRECT response skips decryption: direct_url is resolved against ENDPOINT, so it may
        // be relative, and the bytes come back as AUDIO without any hash check.
        if (metadata.optString("format") == "DIRECT") {
            val directPath = metadata.optString("direct_url")
            require(directPath.isNotBlank()) { "El servidor no indicó la ruta del audio." }
            val directUrl = ENDPOINT.resolve(directPath) ?: error("La URL del audio no es válida.")
            val directData = executeBytes(
                Request.Builder().url(directUrl).header("Accept", "audio/*").build(),
            )
            return DecodedSinfBytes(
                bytes = directData,
                mime = metadata.optString("mime", "audio/mpeg"),
                type = "AUDIO",
            )
        }

        val type = metadata.optString("tipo", "").uppercase(Locale.ROOT)
        // Metadata may name only these three types; STICKER is set further down from the
        // plaintext, never from metadata.
        require(type in listOf("PHOTO", "VIDEO", "AUDIO")) { "Tipo SINF no compatible: $type" }
        val binaryUrl = metadataUrl.newBuilder()
            .addQueryParameter("binary", "1")
            .addQueryParameter("full", "1")
            .build()
        val dataOffset = metadata.getInt("data_offset")
        // The header must be at least 12 bytes, and the blob must be longer than the offset and
        // begin with S, I, N, F.
        require(dataOffset >= 12) { "Cabecera SINF o tamaño inválido." }
        val encryptedData = loadOrDownloadEncryptedSinf(
            context = context,
            resourceUrl = baseUrl,
            binaryUrl = binaryUrl,
            metadata = metadata,
            dataOffset = dataOffset,
        )
        require(encryptedData.size > dataOffset) { "Cabecera SINF o tamaño inválido." }
        require(
            encryptedData[0] == 'S'.code.toByte() &&
                encryptedData[1] == 'I'.code.toByte() &&
                encryptedData[2] == 'N'.code.toByte() &&
                encryptedData[3] == 'F'.code.toByte()
        ) { "El servidor no entregó un archivo SINF válido." }

        val encryptedAesKey = metadata.getString("encrypted_key").decodeB64()
        val oaepCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
        oaepCipher.init(
            Cipher.DECRYPT_MODE,
            sessionRsaKeyPair.private,
            OAEPParameterSpec(
                "SHA-1",
                "MGF1",
                java.security.spec.MGF1ParameterSpec.SHA1,
                PSource.PSpecified.DEFAULT,
            ),
        )
        val aesKey = oaepCipher.doFinal(encryptedAesKey)
        val plain = when (metadata.optInt("version", 1)) {
            1 -> {
                val iv = metadata.getString("iv").decodeB64()
                val tag = metadata.getString("tag").decodeB64()
                val aes = Cipher.getInstance("AES/GCM/NoPadding")
                aes.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv))
                val output = ByteArrayOutputStream((encryptedData.size - dataOffset).coerceAtLeast(64))
                aes.update(encryptedData, dataOffset, encryptedData.size - dataOffset)?.let(output::write)
                aes.update(tag)?.let(output::write)
                aes.doFinal()?.let(output::write)
                output.toByteArray()
            }

            2 -> decryptV2(encryptedData, dataOffset, aesKey, metadata)
            else -> error("Versión SINF no compatible.")
        }

        val expectedHash = metadata.optString("hash", "").lowercase(Locale.ROOT)
        val actualHash = MessageDigest.getInstance("SHA-256")
            .digest(plain)
            .joinToString("") { "%02x".format(it) }
        check(
            expectedHash.isNotBlank() &&
                expectedHash == actualHash
        ) { "La verificación SHA-256 del archivo SINF falló." }

        // Plaintext of at least 16 bytes that starts with the ASCII marker S, F, S, 1 is reported
        // as a sticker pack whatever the metadata says, so extensionForDecoded later stores it as
        // sfs.
        val isBinaryStickerPack =
            plain.size >= 16 &&
            plain[0] == 'S'.code.toByte() &&
            plain[1] == 'F'.code.toByte() &&
            plain[2] == 'S'.code.toByte() &&
            plain[3] == '1'.code.toByte()

        return DecodedSinfBytes(
            bytes = plain,
            mime =
                if (isBinaryStickerPack) "application/x-sinf-sticker"
                else metadata.optString("mime", "application/octet-stream"),
            type =
                if (isBinaryStickerPack) "STICKER"
                else type,
        )
        } finally {
            decodeSemaphore.release()
        }
    }

    /**
     * Returns the encrypted blob for a resource from filesDir/sinf_media_cache, or downloads and
     * stores it. resourceUrl is the URL without public_key. expectedSize comes from file_size,
     * else size, else -1; a value of zero or less turns off the size test in isValid.
     */
    private fun loadOrDownloadEncryptedSinf(
        context: Context,
        resourceUrl: okhttp3.HttpUrl,
        binaryUrl: okhttp3.HttpUrl,
        metadata: JSONObject,
        dataOffset: Int,
    ): ByteArray {
        val contentHash = metadata.optString("hash", "").lowercase(Locale.ROOT)
        require(contentHash.isNotBlank()) { "El servidor no indicó el SHA-256 del archivo SINF." }
        val expectedSize = metadata.optLong("file_size", metadata.optLong("size", -1L))

        // La caché se identifica por recurso, hash y tamaño; la llave de sesión
        // no forma parte de la clave.
        val cacheIdentity = "${resourceUrl}|$contentHash|$expectedSize"
        val cacheKey = MessageDigest.getInstance("SHA-256")
            .digest(cacheIdentity.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val cacheDir = File(context.filesDir, "sinf_media_cache").apply { mkdirs() }
        val cachedFile = File(cacheDir, "$cacheKey.sin")
        // Interning gives one shared String instance per path, so threads that resolve the same
        // cache file synchronize on the same object.
        val lock = cachedFile.absolutePath.intern()

        fun isValid(bytes: ByteArray?): Boolean {
            if (bytes == null || bytes.size <= dataOffset) return false
            return (expectedSize <= 0L || bytes.size.toLong() == expectedSize) &&
                bytes[0] == 'S'.code.toByte() &&
                bytes[1] == 'I'.code.toByte() &&
                bytes[2] == 'N'.code.toByte() &&
                bytes[3] == 'F'.code.toByte()
        }

        return synchronized(lock) {
            // A readable, valid cached file returns straight out of the synchronized block; an
            // unreadable or invalid one is deleted and replaced by a fresh download.
            cachedFile.takeIf { it.isFile }
                ?.let { runCatching { it.readBytes() }.getOrNull() }
                ?.takeIf(::isValid)
                ?.let { return@synchronized it }

            cachedFile.delete()
            val downloaded = executeBytes(
                Request.Builder()
                    .url(binaryUrl)
                    .header("Accept", "application/octet-stream")
                    .header("X-SINF-Client", "native")
                    .build(),
            )
            require(isValid(downloaded)) { "El archivo .sin descargado está incompleto o tiene una cabecera inválida." }

            // The bytes are synced to disk before the file gets its final name. The finally
            // removes the temp if neither the rename nor the copy used it up.
            val tempFile = File(cacheDir, "$cacheKey.${System.nanoTime()}.tmp")
            try {
                tempFile.outputStream().use { output ->
                    output.write(downloaded)
                    output.fd.sync()
                }
                if (!tempFile.renameTo(cachedFile)) {
                    tempFile.copyTo(cachedFile, overwrite = true)
                    tempFile.delete()
                }
            } finally {
                if (tempFile.exists()) tempFile.delete()
            }
            downloaded
        }
    }

    /**
     * Decrypts a chunked body. From startOffset, each chunk is an 8-byte big-endian ciphertext
     * length, a 12-byte IV, a 16-byte tag, then the ciphertext. Each chunk is a separate GCM
     * decryption with the same key. Example: startOffset 20 and chunks of 100 and 50 bytes place
     * the first header at 20 to 56 and its data at 56 to 156. The second header is at 156 to 192
     * and its data at 192 to 242, so input must be exactly 242 bytes.
     */
    private fun decryptV2(input: ByteArray, startOffset: Int, aesKey: ByteArray, metadata: JSONObject): ByteArray {
        val chunkCount = metadata.optInt("chunk_count")
        val ivSize = metadata.optInt("iv_size", 12)
        val tagSize = metadata.optInt("tag_size", 16)
        // Only 12-byte IVs and 16-byte tags are accepted; GCM takes the tag length in bits, here
        // 128.
        require(chunkCount > 0 && ivSize == 12 && tagSize == 16) { "Parámetros SINF V2 inválidos." }
        val output = ByteArrayOutputStream((input.size - startOffset).coerceAtLeast(64))
        var pos = startOffset
        repeat(chunkCount) {
            require(pos + 8 + ivSize + tagSize <= input.size) { "Bloque SINF V2 incompleto." }
            val cipherLength = ByteBuffer.wrap(input, pos, 8).order(ByteOrder.BIG_ENDIAN).long
            pos += 8
            // Zero and lengths above Int.MAX_VALUE are rejected before toInt, which would
            // otherwise truncate the value.
            require(cipherLength in 1..Int.MAX_VALUE.toLong()) { "Longitud de bloque SINF inválida." }
            val iv = input.copyOfRange(pos, pos + ivSize)
            pos += ivSize
            val tag = input.copyOfRange(pos, pos + tagSize)
            pos += tagSize
            val length = cipherLength.toInt()
            require(pos + length <= input.size) { "Datos del bloque SINF incompletos." }
            val chunk = Cipher.getInstance("AES/GCM/NoPadding")
            chunk.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(tagSize * 8, iv))
            chunk.update(input, pos, length)?.let(output::write)
            chunk.update(tag)?.let(output::write)
            chunk.doFinal()?.let(output::write)
            pos += length
        }
        // Bytes left after the last chunk are an error, not ignored.
        require(pos == input.size) { "El archivo SINF contiene datos sobrantes." }
        return output.toByteArray()
    }

    /**
     * Decodes the URL-safe Base64 used for encrypted_key, iv and tag.
     */
    private fun String.decodeB64(): ByteArray = Base64.decode(this, Base64.URL_SAFE or Base64.NO_WRAP)

    /**
     * Returns the body text. On a non-2xx status it throws HTTP, the code, then either the JSON
     * error field, which is empty when absent, or the first 160 characters of a non-JSON body.
     * decodePublication matches on this message.
     */
    private fun execute(request: Request): String {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val message = runCatching { JSONObject(body).optString("error") }.getOrDefault(body.take(160))
                error("HTTP ${response.code}: $message")
            }
            return body
        }
    }

    /**
     * Reads the whole body into memory; a non-2xx status throws with only the code.
     */
    private fun executeBytes(request: Request): ByteArray {
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Descarga SINF: HTTP ${response.code}")
            return response.body?.bytes() ?: error("El servidor devolvió el archivo vacío.")
        }
    }

    /**
     * Path added to ENDPOINT for every player request; decodeBumeran uses its own path instead.
     */
    private const val API_ENDPOINT = "reproductor/reproductor.php"
    private val ENDPOINT = "https://media-host.example/".toHttpUrl()
}
