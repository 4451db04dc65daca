/*
 * The user's sticker library on the device and its sync with api/v1/stickers.php. The packs live
 * in the "sf_stickers" preferences as a JSON array of packs: a name, the local sticker files
 * ("items"), the server's pack id ("server_id") and the files already uploaded with their server
 * ids (the parallel "synced_paths" and "remote_ids"). Syncing a pack creates it on the server when
 * it has no id yet and uploads each file not uploaded before; merging the server's library brings
 * the packs the user has only there (imported from a link) onto the device, their stickers
 * downloaded into the same folder. Here are also the small state accessors the library's actions
 * call, and the removal of an image's white background for a new sticker.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal fun setStickerBusy(stickerBusy: MutableState<Boolean>, busy: Boolean) {
    stickerBusy.value = busy
}

internal fun readStickerPacks(stickerPacks: MutableState<List<JSONObject>>): List<JSONObject> = stickerPacks.value

internal fun readSelectedStickerPack(stickerSelectedPack: MutableIntState): Int = stickerSelectedPack.intValue

internal fun setError(error: MutableState<String>, message: String) {
    error.value = message
}

internal fun readStickerSearchText(searchText: MutableState<String>): String = searchText.value

internal fun setStickerGlobalPacks(globalPacks: MutableState<List<JSONObject>>, packs: List<JSONObject>) {
    globalPacks.value = packs
}

internal fun setStickerGlobalItems(globalItems: MutableState<List<JSONObject>>, items: List<JSONObject>) {
    globalItems.value = items
}

internal fun setStickerGlobalLoading(globalLoading: MutableState<Boolean>, loading: Boolean) {
    globalLoading.value = loading
}

/** The packs stored on the device. */
internal fun loadStickerPacks(stickerPrefs: SharedPreferences): List<JSONObject> {
    val array = runCatching { JSONArray(stickerPrefs.getString("packs", "[]")) }.getOrDefault(JSONArray())
    return List(array.length()) { array.optJSONObject(it) }.filterNotNull()
}

/** Shows the packs and stores them. */
internal fun saveStickerPacks(stickerPrefs: SharedPreferences, stickerPacks: MutableState<List<JSONObject>>, packs: List<JSONObject>) {
    stickerPacks.value = packs.toList()
    stickerPrefs.edit().putString("packs", JSONArray(packs).toString()).apply()
}

/** A JSON array's strings (or ints) as a list. */
private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else List(length()) { optString(it) }

/**
 * Puts the pack on the server: creates it there when it has no server id, then uploads each local
 * file that is not uploaded yet, recording its path and the id the server gave it. A refused call
 * throws with the server's message; what was uploaded before it stays recorded.
 */
internal suspend fun syncLocalStickerPack(
    context: Context,
    stickerPacks: MutableState<List<JSONObject>>,
    stickerPrefs: SharedPreferences,
    pack: JSONObject,
) {
    try {
        if (pack.optInt("server_id") <= 0) {
            val created = JSONObject(ApiClient.api.createStickerPack(name = pack.optString("name", "Mis stickers")).string())
            if (!created.optBoolean("ok")) throw IllegalStateException(created.optString("message", "No se pudo crear el paquete."))
            pack.put("server_id", created.optInt("pack_id"))
        }
        val syncedPaths = pack.optJSONArray("synced_paths") ?: JSONArray()
        val remoteIds = pack.optJSONArray("remote_ids") ?: JSONArray()
        for (path in pack.optJSONArray("items").strings()) {
            val file = File(path)
            if (path in syncedPaths.strings() || !file.isFile) continue
            val uploaded = JSONObject(
                ApiClient.api.uploadStickerToLibrary(
                    nativeTextPart("subir_sticker"), nativeTextPart(pack.optInt("server_id").toString()),
                    MultipartBody.Part.createFormData("archivo", file.name, StickerRequestBody("image/webp", file)),
                ).string(),
            )
            if (!uploaded.optBoolean("ok")) throw IllegalStateException(uploaded.optString("message", "No se pudo subir el sticker."))
            syncedPaths.put(path)
            remoteIds.put(uploaded.optInt("sticker_id"))
        }
        pack.put("synced_paths", syncedPaths).put("remote_ids", remoteIds)
    } finally {
        saveStickerPacks(stickerPrefs, stickerPacks, readStickerPacks(stickerPacks))
    }
}

/** Brings the server's packs that the device lacks (by server id) onto it, their files downloaded. */
internal suspend fun mergeStickerLibrary(context: Context, stickerPacks: MutableState<List<JSONObject>>, stickerPrefs: SharedPreferences) {
    val library = JSONObject(ApiClient.api.stickerLibrary().string())
    val remotePacks = library.optJSONArray("packs") ?: return
    val packs = readStickerPacks(stickerPacks).toMutableList()
    val known = packs.map { it.optInt("server_id") }.toSet()
    val dir = File(context.filesDir, "stickers").apply { mkdirs() }
    for (i in 0 until remotePacks.length()) {
        val remote = remotePacks.optJSONObject(i) ?: continue
        if (remote.optInt("id") in known) continue
        val stickers = remote.optJSONArray("stickers") ?: JSONArray()
        val paths = JSONArray()
        val ids = JSONArray()
        for (j in 0 until stickers.length()) {
            val sticker = stickers.optJSONObject(j) ?: continue
            val file = File(dir, "remoto_${sticker.optInt("id")}.webp")
            withContext(Dispatchers.IO) {
                ApiClient.authenticatedHttpClient.newCall(Request.Builder().url(sticker.optString("archivo")).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("No se pudo descargar el sticker.")
                    file.outputStream().use { out -> response.body?.byteStream()?.copyTo(out) }
                }
            }
            paths.put(file.absolutePath)
            ids.put(sticker.optInt("id"))
        }
        packs += JSONObject().put("name", remote.optString("nombre", "Stickers")).put("server_id", remote.optInt("id"))
            .put("items", paths).put("synced_paths", JSONArray(paths.toString())).put("remote_ids", ids)
    }
    saveStickerPacks(stickerPrefs, stickerPacks, packs)
}

/**
 * A copy of the image whose white background, the near-white pixels reached from its border, is
 * transparent; white inside the drawing (not connected to the border) stays.
 */
internal fun Bitmap.removeConnectedWhiteBackground(): Bitmap {
    val result = copy(Bitmap.Config.ARGB_8888, true)
    val w = result.width
    val h = result.height
    val pixels = IntArray(w * h)
    result.getPixels(pixels, 0, w, 0, 0, w, h)
    fun whitish(p: Int) = (p ushr 24) > 0 && (p shr 16 and 0xFF) >= 235 && (p shr 8 and 0xFF) >= 235 && (p and 0xFF) >= 235
    val queue = ArrayDeque<Int>()
    for (x in 0 until w) { queue += x; queue += (h - 1) * w + x }
    for (y in 0 until h) { queue += y * w; queue += y * w + w - 1 }
    while (queue.isNotEmpty()) {
        val i = queue.removeFirst()
        if (!whitish(pixels[i])) continue
        pixels[i] = 0
        val x = i % w
        if (x > 0) queue += i - 1
        if (x < w - 1) queue += i + 1
        if (i >= w) queue += i - w
        if (i < w * (h - 1)) queue += i + w
    }
    result.setPixels(pixels, 0, w, 0, 0, w, h)
    return result
}
