/*
 * Reads a group chat's page config from the group's chat page (chatgrupales/chat_grupos.php?id=N),
 * which carries it as a JSON block <script id="sf-group-page-config">: the initial arcade theme,
 * the csrf tokens and permissions for changing the theme and the background, and the background
 * file with its blur. A page without the block gives the defaults (nothing may be changed).
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun fetchGroupPageConfig(conversationId: Int): NativeGroupPageConfig = withContext(Dispatchers.IO) {
    val request = Request.Builder().url("${ApiClient.API_ORIGIN}chatgrupales/chat_grupos.php?id=$conversationId").get().build()
    val html = ApiClient.authenticatedHttpClient.newCall(request).execute().use { it.body?.string().orEmpty() }
    val block = Regex("""<script id="sf-group-page-config"[^>]*>(.*?)</script>""", RegexOption.DOT_MATCHES_ALL)
        .find(html)?.groupValues?.get(1) ?: return@withContext NativeGroupPageConfig()
    val json = JSONObject(block)
    NativeGroupPageConfig(
        themeInitial = json.optString("tema_inicial", "normal"),
        themeCsrf = json.optString("csrf_tema"),
        canChangeTheme = json.opt("puede_cambiar_tema").nativeApiBoolean(),
        fondoCsrf = json.optString("csrf_fondo"),
        canChangeFondo = json.opt("puede_cambiar_fondo").nativeApiBoolean(),
        fondoArchivo = json.optString("fondo_archivo"),
        fondoBlurPct = json.optInt("fondo_blur_pct"),
    )
}
