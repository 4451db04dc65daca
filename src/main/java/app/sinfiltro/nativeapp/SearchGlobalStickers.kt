/*
 * Sends the trimmed search text to the global sticker catalogue and fills the pack and sticker
 * result lists from the JSON reply. Errors are reported through the error state, and the loading
 * flag is cleared in every case.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun searchGlobalStickers(
    searchText: MutableState<String>,
    globalPacks: MutableState<List<JSONObject>>,
    globalItems: MutableState<List<JSONObject>>,
    error: MutableState<String>,
    globalLoading: MutableState<Boolean>,
) {
    try {
        val query = readStickerSearchText(searchText).trim()
        val result = JSONObject(ApiClient.api.searchGlobalStickers(query = query).string())
        // Only "ok" is accepted here. A reply with ok false or no ok flag fails before either list
        // is replaced.
        if (!result.optBoolean("ok")) throw IllegalStateException(result.optString("message", "No se pudo buscar."))
        val packs = result.optJSONArray("packs") ?: JSONArray()
        val stickers = result.optJSONArray("stickers") ?: JSONArray()
        // Entries that are not JSON objects become null and are filtered out.
        setStickerGlobalPacks(globalPacks, List(packs.length()) { packs.optJSONObject(it) }.filterNotNull())
        setStickerGlobalItems(globalItems, List(stickers.length()) { stickers.optJSONObject(it) }.filterNotNull())
    } catch (e: Exception) {
        setError(error, e.message ?: "No se pudo buscar en el catálogo.")
    } finally {
        setStickerGlobalLoading(globalLoading, false)
    }
}
