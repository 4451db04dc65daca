/*
 * Where the report dialog sends a post report: api/v1/report.php with tipo_contenido=publicacion,
 * the post id, the reason key and the description (empty when none was typed). The server answers
 * {ok, error}; a refusal is thrown with its message, so the dialog keeps its inputs and shows it.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient
import org.json.JSONObject

internal object SupabaseRepository {
    suspend fun reportPost(postId: Int, reason: String, description: String?) {
        val answer = JSONObject(ApiClient.api.reportPublication(contentId = postId, reason = reason, description = description.orEmpty()).string())
        check(answer.optBoolean("ok")) { answer.optString("error").ifBlank { "No se pudo enviar el reporte." } }
    }
}
