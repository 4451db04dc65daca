/*
 * Splits a sticker container into a WebP image and an MP3 audio file, caches them under the app
 * cache directory, and returns both files, or null on any failure. extractStickerParts checks the
 * header and the sizes, then passes each byte range to copyRange, which skips any file already
 * extracted with the expected length.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

internal fun extractStickerParts(
    containerFile: File,
    context: Context,
    autoPlay: Boolean,
): Pair<File, File>? = runCatching {
    RandomAccessFile(containerFile, "r").use { raf ->
        val resourceSize = raf.length()
        // Sixteen bytes hold the four-byte magic and the three big-endian ints read next.
        require(resourceSize >= 16) { "Contenedor SINF de sticker inválido." }
        val magic = ByteArray(4)
        raf.readFully(magic)
        require(String(magic, Charsets.US_ASCII) == "SFS1") { "Contenedor SINF de sticker inválido." }
        val indexLen = raf.readInt()
        val webpLen = raf.readInt()
        val mp3Len = raf.readInt()
        require(indexLen in 2..65536 && webpLen > 0 && mp3Len > 0) { "Índice del sticker SINF inválido." }
        // Cabecera de 16 bytes, índice, imagen webp y audio mp3, en ese orden.
        val webpOffset = 16L + indexLen
        val mp3Offset = webpOffset + webpLen
        val expectedSize = mp3Offset + mp3Len
        // The three lengths must add up exactly to the file size; for example index 10, webp 1000
        // and mp3 500 give offsets 26 and 1026 and a required size of 1526.
        require(expectedSize == raf.length()) { "El contenedor SINF está incompleto." }

        val partsDir = File(context.cacheDir, "sinf_sticker_parts").apply { mkdirs() }
        val digest = MessageDigest.getInstance("SHA-256")
        // Part names are the 64-character SHA-256 hex of the container path, so the same container
        // always maps to the same cached files.
        val hash = digest.digest(containerFile.absolutePath.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }

        val webpFile = File(partsDir, "$hash.webp")
        val mp3File = File(partsDir, "$hash.mp3")
        copyRange(raf, webpOffset, webpLen, webpFile)
        if (autoPlay) {
            copyRange(raf, mp3Offset, mp3Len, mp3File)
        }
        // Without autoPlay the audio is not copied, and an empty-path File fills the second slot.
        webpFile to (if (autoPlay) mp3File else File(""))
    }
}.getOrNull()

private fun copyRange(raf: RandomAccessFile, start: Long, length: Int, target: File) {
    if (target.isFile && target.length() == length.toLong()) return // ya extraído antes
    raf.seek(start)
    target.outputStream().buffered().use { out ->
        val buf = ByteArray(16 * 1024)
        var remaining = length
        while (remaining > 0) {
            val read = raf.read(buf, 0, minOf(buf.size, remaining))
            // End of file before all bytes are copied throws, and the caller's runCatching turns
            // that into a null result.
            if (read < 0) error("Contenedor SINF truncado.")
            out.write(buf, 0, read)
            remaining -= read
        }
    }
}
