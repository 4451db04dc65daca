/*
 * Imports user-picked images into a sticker pack. Each image is decoded, stripped of its connected
 * white background, center-cropped to a square, scaled to 512×512 and written as WebP under the
 * app's stickers folder. A failing file is recorded without stopping the batch. The pack is saved,
 * synced and selected only if at least one file succeeds, and a summary message goes to the error
 * state.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun importStickers(
    context: Context,
    uris: List<Uri>,
    stickerBusy: MutableState<Boolean>,
    stickerEditPack: MutableIntState,
    stickerSelectedPack: MutableIntState,
    stickerPacks: MutableState<List<JSONObject>>,
    stickerPrefs: SharedPreferences,
    errorState: MutableState<String>
) {
    // The busy flag stays set for the whole import and is cleared in finally, even when an error
    // escapes.
    stickerBusy.value = true
    try {
        // A negative edit index means no pack is being edited, so the selected pack is used.
        val target = stickerEditPack.intValue.takeIf { it >= 0 } ?: stickerSelectedPack.intValue
        val packs = stickerPacks.value.toMutableList()
        // With no packs yet, a default pack is created so there is always a target.
        if (packs.isEmpty()) packs.add(JSONObject().put("name", "Mis stickers").put("items", JSONArray()))
        // Out-of-range indexes are clamped: with three packs, -1 becomes 0 and 5 becomes 2.
        val packIndex = target.coerceIn(0, packs.lastIndex)
        val pack = packs[packIndex]
        val items = pack.optJSONArray("items") ?: JSONArray()
        val dir = File(context.filesDir, "stickers").apply { mkdirs() }
        var added = 0
        val failures = mutableListOf<String>()
        uris.forEachIndexed { index, uri ->
            try {
                // A null stream and an undecodable image both end in this per-file error.
                val source = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                    ?: throw IllegalStateException("No se pudo leer el archivo ${index + 1}.")
                val clean = source.removeConnectedWhiteBackground()
                source.recycle()
                val side = minOf(clean.width, clean.height)
                // Center crop to the shorter side: an 800×600 bitmap gives side 600 and offsets
                // (100, 0).
                val square = Bitmap.createBitmap(clean, (clean.width - side) / 2, (clean.height - side) / 2, side, side)
                val sized = Bitmap.createScaledBitmap(square, 512, 512, true)
                val output = File(dir, "sticker_${System.currentTimeMillis()}_${index}.webp")
                var converted = false
                // Lower the WebP quality step by step until the file fits in 96 KB.
                for (quality in intArrayOf(88, 81, 74, 67, 60, 53, 46)) {
                    converted = output.outputStream().use { stream ->
                        sized.compress(Bitmap.CompressFormat.WEBP, quality, stream)
                    }
                    // Stops at the first quality that fits or on a failed compress; if quality 46
                    // is still above 96 KB, that last attempt is kept.
                    if (!converted || output.length() <= 96L * 1024L) break
                }
                // createBitmap and createScaledBitmap can return their input unchanged, so the
                // identity checks keep a shared bitmap from being recycled twice.
                if (sized !== square) sized.recycle()
                if (square !== clean) square.recycle()
                clean.recycle()
                if (!converted) throw IllegalStateException("No se pudo convertir el archivo ${index + 1} a WebP.")
                // A result between 96 KB and 100 KB is still accepted.
                if (output.length() > 100L * 1024L) {
                    output.delete()
                    throw IllegalStateException("El archivo ${index + 1} supera 100 KB después de comprimirlo.")
                }
                items.put(output.absolutePath)
                added++
            } catch (error: Exception) {
                failures += error.message ?: "Falló el archivo ${index + 1}"
            }
        }
        // Storage and selection change only when at least one sticker was written.
        if (added > 0) {
            pack.put("items", items)
            saveStickerPacks(stickerPrefs, stickerPacks, packs)
            syncLocalStickerPack(context, stickerPacks, stickerPrefs, pack)
            stickerSelectedPack.intValue = packIndex
        }
        stickerEditPack.intValue = -1
        // Only the first three error messages are shown; a batch with no failure clears the error.
        errorState.value =
            if (failures.isEmpty()) ""
            else "Agregados: $added. Errores: ${failures.take(3).joinToString("; ")}"
    } catch (error: Exception) {
        errorState.value = error.message ?: "No se pudieron agregar los stickers."
    } finally {
        stickerBusy.value = false
    }
}
