/*
 * Keeps decrypted SINF media on the device so that what was seen once opens without the network.
 * SinfNativeDecoder saves every decode under its request key (media|mode|path,
 * publication|id|quality, group|…) and looks here before asking the server. Each key is one file
 * in filesDir/sf_offline_sinf, named by the key's SHA-256, holding the mime type, the kind and then
 * the plaintext.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.MessageDigest

internal object OfflineSinfMediaCache {
    private fun fileFor(context: Context, key: String): File {
        val name = MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(File(context.filesDir, "sf_offline_sinf"), "$name.bin")
    }

    /**
     * Null when nothing is stored for the key or the file can't be read.
     */
    fun load(context: Context, key: String): SinfNativeDecoder.DecodedSinfBytes? = runCatching {
        val file = fileFor(context, key)
        if (!file.isFile) return null
        DataInputStream(file.inputStream().buffered()).use { input ->
            val mime = input.readUTF()
            val type = input.readUTF()
            SinfNativeDecoder.DecodedSinfBytes(input.readBytes(), mime, type)
        }
    }.getOrNull()

    /**
     * Written to a temporary file first and then renamed, so a reader never sees half an entry.
     * A failed write leaves the cache as it was.
     */
    fun save(context: Context, key: String, decoded: SinfNativeDecoder.DecodedSinfBytes) {
        runCatching {
            val file = fileFor(context, key)
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, "${file.name}.${System.nanoTime()}.tmp")
            DataOutputStream(tmp.outputStream().buffered()).use { output ->
                output.writeUTF(decoded.mime)
                output.writeUTF(decoded.type)
                output.write(decoded.bytes)
            }
            if (!tmp.renameTo(file)) {
                tmp.copyTo(file, overwrite = true)
                tmp.delete()
            }
        }
    }
}
