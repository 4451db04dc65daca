/*
 * Downloads the font files listed in a server catalogue, keeps them in the app's files directory,
 * and turns them into Compose font families held in memory. ensureCatalog fetches and parses the
 * catalogue. loadFontFamily calls it, then resolves a key to a catalogue file and returns a cached
 * family if it has one. Otherwise it uses a file already on disk or downloads one, and checks that
 * the file opens as a Typeface before caching it. Both caches are Compose state, so code that
 * reads catalog or the family map sees later changes.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.graphics.Typeface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeFontDto
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

/** Fuentes descargadas del API, con catálogo y familias cargadas en caché. */
object NativeChatFontManager {
    /**
     * An empty list means "not loaded yet", so a failed or empty fetch is retried on the next
     * call.
     */
    private val cachedCatalog = mutableStateOf<List<NativeFontDto>>(emptyList())
    /**
     * Keyed by the resolved archivo value (a file name or full address), not by the key the caller
     * passed.
     */
    private val loadedFonts = mutableStateMapOf<String, FontFamily>()

    val catalog: List<NativeFontDto> get() = cachedCatalog.value

    suspend fun ensureCatalog(context: Context): List<NativeFontDto> {
        if (cachedCatalog.value.isNotEmpty()) return cachedCatalog.value
        val list = withContext(Dispatchers.IO) {
            runCatching {
                // Any network or JSON failure in this block turns into an empty list, not an
                // exception.
                val arr = JSONArray(ApiClient.api.fontsList().string())
                buildList {
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        val nombre = o.optString("nombre").trim()
                        val archivo = o.optString("archivo").trim()
                        // Entries that are not objects or that lack a name or file are dropped.
                        if (nombre.isNotBlank() && archivo.isNotBlank()) {
                            add(NativeFontDto(nombre = nombre, archivo = archivo))
                        }
                    }
                }
            }.getOrElse { emptyList() }
        }
        if (list.isNotEmpty()) cachedCatalog.value = list
        return list
    }

    /** key como SINFuente_N, índice numérico, nombre de archivo o nombre de fuente. */
    suspend fun loadFontFamily(context: Context, keyOrFile: String?): FontFamily? {
        val raw = keyOrFile?.trim().orEmpty()
        if (raw.isBlank()) return null
        val catalog = ensureCatalog(context)
        val archivo = when {
            // The number after the first underscore indexes the catalogue, so "SINFuente_2" gives
            // the third entry's file. A bad or out-of-range index falls back to the raw key as the
            // file name.
            raw.startsWith("SINFuente_", ignoreCase = true) -> {
                val idx = raw.substringAfter("_").toIntOrNull()
                idx?.let { catalog.getOrNull(it)?.archivo } ?: raw
            }
            // A bare number such as "0" is used directly as a catalogue index.
            raw.toIntOrNull() != null -> catalog.getOrNull(raw.toInt())?.archivo ?: raw
            else -> catalog.find {
                it.archivo.equals(raw, ignoreCase = true) || it.nombre.equals(raw, ignoreCase = true)
            }?.archivo ?: raw
        }
        loadedFonts[archivo]?.let { return it }
        // Keeps only the last path segment and replaces every character outside letters, digits,
        // dot, underscore and hyphen, so "a/b c.ttf" becomes "b_c.ttf".
        val safeName = archivo.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
        if (safeName.isBlank()) return null
        val dir = File(context.filesDir, "sf_fonts").apply { mkdirs() }
        val file = File(dir, safeName)
        val downloaded = withContext(Dispatchers.IO) {
            // A file over 512 bytes counts as already downloaded; a smaller one is fetched again.
            if (file.isFile && file.length() > 512L) return@withContext true
            // A full address is fetched only when the catalogue names it: a key from someone's
            // message must not send this session's cookie to a host of their choosing.
            val url = when {
                archivo.startsWith("http://", true) || archivo.startsWith("https://", true) ->
                    archivo.takeIf { catalog.any { it.archivo == archivo } } ?: return@withContext false
                else -> "https://fonts.example/".trimEnd('/') + "/fuentes/" + archivo.trimStart('/')
            }
            runCatching {
                val req = Request.Builder().url(url).get().build()
                ApiClient.authenticatedHttpClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use false
                    val bytes = resp.body?.bytes() ?: return@use false
                    // Bodies under 512 bytes are rejected, matching the size check used for files
                    // on disk.
                    if (bytes.size < 512) return@use false
                    file.writeBytes(bytes)
                    true
                }
            }.getOrDefault(false)
        }
        if (!downloaded) return null
        // Parsing with Typeface first means that a file which does not open returns null and is
        // not cached.
        val family = runCatching {
            val tf = Typeface.createFromFile(file)
            if (tf == null) return@runCatching null
            FontFamily(Font(file))
        }.getOrNull() ?: return null
        loadedFonts[archivo] = family
        return family
    }
}
