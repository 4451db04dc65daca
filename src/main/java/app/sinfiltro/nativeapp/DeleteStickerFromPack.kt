/*
 * Removes one sticker from the currently selected local pack while a busy flag is raised. It syncs
 * the pack first, then deletes the server copy when the sticker has a remote id. It then rebuilds
 * the pack's item list and its parallel path and id lists without that sticker, saves all packs
 * and deletes the local file. Any failure goes to the error state instead of being thrown.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun deleteStickerFromPack(
    index: Int,
    path: String,
    context: Context,
    stickerBusy: MutableState<Boolean>,
    stickerPacks: MutableState<List<JSONObject>>,
    stickerSelectedPack: MutableIntState,
    stickerPrefs: SharedPreferences,
    error: MutableState<String>,
) {
    setStickerBusy(stickerBusy, true)
    try {
        val pack = readStickerPacks(stickerPacks).getOrNull(readSelectedStickerPack(stickerSelectedPack))
            ?: throw IllegalStateException("No se encontró el paquete.")
        syncLocalStickerPack(context, stickerPacks, stickerPrefs, pack)
        val items = pack.optJSONArray("items") ?: JSONArray()
        val syncedPaths = pack.optJSONArray("synced_paths") ?: JSONArray()
        val remoteIds = pack.optJSONArray("remote_ids") ?: JSONArray()
        // synced_paths and remote_ids are parallel arrays, so the position of the path gives the
        // matching remote id; -1 means the sticker was never synced.
        val itemIndex = (0 until syncedPaths.length()).indexOfFirst { syncedPaths.optString(it) == path }
        // A missing, out-of-range or non-positive id becomes 0 and skips the server call. For
        // example, itemIndex 2 with only two remote ids gives 0.
        val remoteId = itemIndex.takeIf { it >= 0 && it < remoteIds.length() }?.let(remoteIds::optInt) ?: 0
        if (remoteId > 0) {
            val result = JSONObject(
                ApiClient.api.deleteSticker(packId = pack.optInt("server_id"), stickerId = remoteId).string()
            )
            // Either flag counts as success. A failure throws before any local change, so the pack
            // stays as it was.
            if (!result.optBoolean("ok") && !result.optBoolean("success")) {
                throw IllegalStateException(result.optString("message", result.optString("error", "El servidor no pudo eliminar el sticker.")))
            }
        }
        val next = JSONArray()
        // Items are dropped by the caller's index, which is separate from itemIndex found by path.
        for (j in 0 until items.length()) if (j != index) next.put(items.opt(j))
        pack.put("items", next)
        if (itemIndex >= 0) {
            val nextPaths = JSONArray()
            val nextIds = JSONArray()
            for (j in 0 until syncedPaths.length()) {
                if (j != itemIndex) {
                    nextPaths.put(syncedPaths.opt(j))
                    // This check keeps a remote_ids array that was shorter than synced_paths from
                    // gaining entries.
                    if (j < remoteIds.length()) nextIds.put(remoteIds.opt(j))
                }
            }
            pack.put("synced_paths", nextPaths).put("remote_ids", nextIds)
        }
        val packs = readStickerPacks(stickerPacks).toMutableList()
        // Writes back at the same selected index that the pack was read from.
        packs[readSelectedStickerPack(stickerSelectedPack)] = pack
        saveStickerPacks(stickerPrefs, stickerPacks, packs)
        val file = File(path)
        // Only files inside the app's own sticker folder are removed from disk.
        if (file.exists() && file.absolutePath.startsWith(File(context.filesDir, "stickers").absolutePath)) file.delete()
    } catch (e: Exception) {
        setError(error, e.message ?: "No se pudo eliminar el sticker.")
    } finally {
        // Runs after both success and failure, so the busy flag never stays raised.
        setStickerBusy(stickerBusy, false)
    }
}
