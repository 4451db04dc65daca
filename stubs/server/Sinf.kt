/*
 * SINF, the backend's encrypted media protocol (the client is SinfNativeDecoder.kt). Protected
 * files (Media.putProtected, .sin URLs) stay in plain bytes here and leave only through
 * reproductor/reproductor.php, or boomerangs/index.php?accion=sin_datos for boomerangs. The first
 * request for a file seals it with a fresh AES-256 key into a SINF container: "SINF", the version
 * and the plaintext length (16 bytes, data_offset), then either one AES-GCM ciphertext whose IV and
 * tag go in the metadata (v1, files up to 64 KiB) or 64 KiB chunks, each [8-byte length][IV][tag]
 * [ciphertext] (v2). Each metadata request wraps that file key with the RSA public key the client
 * sends (OAEP with SHA-1 and MGF1-SHA-1) and names the plaintext's SHA-256; the same URL with
 * binary=1 returns the container. Plain (unprotected) audio asked in audio_feed mode is answered
 * DIRECT. Path requests (media=1, folder, file) are found in Media; requests that name a record by
 * id (a post, a group message, a boomerang) are resolved by `sources`, which the areas keeping
 * those records add to; an area that takes over boomerangs/index.php hands accion=sin_datos to
 * `answer`.
 */
package app.sinfiltro.stubs.server

import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class Sinf(private val server: StubServer) {
    /** A file sealed once: its AES key, its container and what the v1 metadata carries. */
    private class Sealed(val key: ByteArray, val version: Int, val iv: ByteArray, val tag: ByteArray, val chunks: Int, val blob: ByteArray)

    private val sealed = HashMap<String, Sealed>()
    private val random = SecureRandom()

    /** Each hook maps a request naming a record by id to that record's stored file URL, else null. */
    val sources = mutableListOf<(Call) -> String?>()

    init {
        server.route("reproductor/reproductor.php") { call -> answer(call, if (call.param("media") == "1") storedPath(call) else source(call)) }
        server.route("boomerangs/index.php") { call ->
            if (call.param("accion") == "sin_datos") answer(call, source(call)) else server.notFound()
        }
    }

    private fun source(call: Call): String? = sources.firstNotNullOfOrNull { it(call) }

    /** folder "fondos" is uploads/perfiles/fondos; every other folder is its own uploads/ folder. */
    private fun storedPath(call: Call): String {
        val folder = call.param("folder").let { if (it == "fondos") "perfiles/fondos" else it }
        return "uploads/$folder/${call.param("file")}"
    }

    /** One SINF answer (metadata, or the container on binary=1) for the stored file at url. */
    internal fun answer(call: Call, url: String?): MockResponse {
        call.user ?: return server.unauthorized()
        val plain = url?.let(server.media::bytes)
            ?: return server.json(mapOf("ok" to false, "error" to "Archivo no encontrado"), 404)
        val mime = server.media.contentType(url).orEmpty()
        if (call.param("modo") == "audio_feed" && mime.startsWith("audio/") && !url.substringBefore('?').endsWith(".sin")) {
            return server.json(mapOf("ok" to true, "format" to "DIRECT", "direct_url" to url, "mime" to mime))
        }
        val file = sealed.getOrPut(url.removePrefix(server.origin)) { seal(plain) }
        if (call.param("binary") == "1") {
            return MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(file.blob))
        }
        val clientKey = runCatching {
            KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(call.param("public_key"))))
        }.getOrNull() ?: return server.json(mapOf("ok" to false, "error" to "Falta la llave pública del cliente"), 400)
        val wrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
        wrap.init(Cipher.ENCRYPT_MODE, clientKey, OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT))
        val meta = linkedMapOf<String, Any>(
            "ok" to true,
            "tipo" to when {
                mime.startsWith("video/") -> "VIDEO"
                mime.startsWith("audio/") -> "AUDIO"
                else -> "PHOTO"
            },
            "mime" to mime.ifBlank { "application/octet-stream" },
            "data_offset" to HEADER,
            "file_size" to file.blob.size,
            "hash" to MessageDigest.getInstance("SHA-256").digest(plain).joinToString("") { "%02x".format(it) },
            "encrypted_key" to b64(wrap.doFinal(file.key)),
            "version" to file.version,
        )
        if (file.version == 1) {
            meta["iv"] = b64(file.iv)
            meta["tag"] = b64(file.tag)
        } else {
            meta["chunk_count"] = file.chunks
            meta["iv_size"] = 12
            meta["tag_size"] = 16
        }
        return server.json(meta)
    }

    private fun seal(plain: ByteArray): Sealed {
        val key = ByteArray(32).also(random::nextBytes)
        val version = if (plain.size > CHUNK) 2 else 1
        val blob = Buffer().writeUtf8("SINF").writeInt(version).writeLong(plain.size.toLong())
        // Each GCM output is the ciphertext followed by its 16-byte tag.
        fun encrypt(part: ByteArray): Pair<ByteArray, ByteArray> {
            val iv = ByteArray(12).also(random::nextBytes)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            return iv to cipher.doFinal(part)
        }
        if (version == 1) {
            val (iv, out) = encrypt(plain)
            blob.write(out, 0, out.size - 16)
            return Sealed(key, 1, iv, out.copyOfRange(out.size - 16, out.size), 1, blob.readByteArray())
        }
        val parts = (plain.indices step CHUNK).map { plain.copyOfRange(it, minOf(it + CHUNK, plain.size)) }
        parts.forEach { part ->
            val (iv, out) = encrypt(part)
            blob.write(ByteBuffer.allocate(8).putLong(part.size.toLong()).array())
                .write(iv)
                .write(out, out.size - 16, 16)
                .write(out, 0, out.size - 16)
        }
        return Sealed(key, 2, ByteArray(0), ByteArray(0), parts.size, blob.readByteArray())
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private companion object {
        const val HEADER = 16
        const val CHUNK = 64 * 1024
    }
}
