/*
 * Wraps the HTTP calls a native voice or video call makes to the chat server. Each public suspend
 * function moves to the IO dispatcher, builds a form or multipart body and sends it through the
 * shared request helper, which adds the cookie from ApiClient and runs the call on ApiClient's
 * client. Most replies are JSON objects whose ok flag decides between success and an error. A call
 * starts with createOutgoing or incoming, moves through accept or reject, then polls status and
 * exchanges signals, and ends with finish.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

internal object NativeCallApi {
    /**
     * trimEnd drops the base's trailing slash before one is added back, so "llamar.php" becomes
     * ".../chat/llamar.php" with a single slash.
     */
    private fun chatUrl(file: String): String = "${"https://calls.example/".trimEnd('/')}/chat/$file"

    /**
     * Sends a GET when body is null and a POST otherwise. execute blocks, which is why every
     * caller wraps it in withContext(Dispatchers.IO).
     */
    private fun request(url: String, body: RequestBody? = null): String {
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-store")
            .header("User-Agent", "SinFiltro-Native/0.4.596")
            .apply {
                // The Cookie header is set only when ApiClient returns a non-blank value.
                val cookie = ApiClient.legacyChatCookieHeader(url)
                if (cookie.isNotBlank()) header("Cookie", cookie)
                if (body != null) post(body)
            }
            .build()
        // The body is read before the status check, so a non-2xx reply throws
        // IllegalStateException quoting the code and the first 180 characters.
        ApiClient.legacyChatHttpClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) error("Servidor de llamadas (${response.code}): ${text.take(180)}")
            return text
        }
    }

    /**
     * Pairs are added in the order given, and a repeated key is sent twice.
     */
    private fun form(vararg values: Pair<String, String>): FormBody = FormBody.Builder().apply {
        values.forEach { (key, value) -> add(key, value) }
    }.build()

    /**
     * Sends a GET with the peer id in the query and reads HTML, not JSON. For example, "const
     * LLAMADA_ID = 42" yields 42. The call throws if the constant is missing or its value does not
     * fit in an Int.
     */
    suspend fun createOutgoing(peerId: Int): Int = withContext(Dispatchers.IO) {
        require(peerId > 0) { "Usuario no válido." }
        val html = request("${chatUrl("llamar.php")}?usuario=$peerId")
        // The call page embeds the new call id as a script constant.
        return@withContext Regex("(?i)const\\s+LLAMADA_ID\\s*=\\s*(\\d+)").find(html)
            ?.groupValues?.get(1)?.toIntOrNull()
            ?: error("El servidor no devolvió el identificador de llamada.")
    }

    /**
     * Returns null, not an error, when ok is false, "llamada" is absent or the id is not positive.
     * A blank name becomes "Usuario", a blank photo becomes null and a missing type becomes "voz".
     */
    suspend fun incoming(): NativeIncomingCall? = withContext(Dispatchers.IO) {
        val json = JSONObject(request(chatUrl("llamar.php"), form("accion" to "entrante")))
        if (!json.optBoolean("ok")) return@withContext null
        val call = json.optJSONObject("llamada") ?: return@withContext null
        val id = call.optInt("id"); if (id <= 0) return@withContext null
        NativeIncomingCall(
            id = id,
            callerId = call.optInt("emisor_id"),
            name = call.optString("nombre", "Usuario").ifBlank { "Usuario" },
            photo = call.optString("foto").ifBlank { null },
            type = call.optString("tipo", "voz")
        )
    }

    suspend fun accept(id: Int) = withContext(Dispatchers.IO) {
        val json = JSONObject(request(chatUrl("llamar.php"), form("accion" to "aceptar", "llamada_id" to id.toString())))
        if (!json.optBoolean("ok")) error(json.optString("mensaje", "No se pudo aceptar la llamada."))
    }

    suspend fun reject(id: Int) = withContext(Dispatchers.IO) {
        val json = JSONObject(request(chatUrl("llamar.php"), form("accion" to "rechazar", "llamada_id" to id.toString())))
        if (!json.optBoolean("ok")) error(json.optString("mensaje", "La llamada ya no está disponible."))
    }

    /**
     * Returns the parsed reply without checking ok, so the caller must interpret it.
     */
    suspend fun status(id: Int): JSONObject = withContext(Dispatchers.IO) {
        JSONObject(request(chatUrl("atender.php"), form("accion" to "estado", "llamada_id" to id.toString())))
    }

    suspend fun sendSignal(id: Int, type: String, content: String) = withContext(Dispatchers.IO) {
        val json = JSONObject(request(chatUrl("atender.php"), form("accion" to "senal_enviar", "llamada_id" to id.toString(), "tipo" to type, "contenido" to content)))
        if (!json.optBoolean("ok")) error(json.optString("mensaje", "No se pudo enviar la señal WebRTC."))
    }

    /**
     * Returns an empty array on a failed reply instead of throwing.
     */
    suspend fun receiveSignals(id: Int): JSONArray = withContext(Dispatchers.IO) {
        val json = JSONObject(request(chatUrl("atender.php"), form("accion" to "senal_recibir", "llamada_id" to id.toString())))
        if (!json.optBoolean("ok")) JSONArray() else json.optJSONArray("senales") ?: JSONArray()
    }

    suspend fun setVideo(id: Int) = withContext(Dispatchers.IO) {
        val json = JSONObject(request(chatUrl("atender.php"), form("accion" to "video", "llamada_id" to id.toString())))
        if (!json.optBoolean("ok")) error(json.optString("mensaje", "No se pudo activar el vídeo."))
    }

    /**
     * The file is labelled audio/mp4 whatever its contents.
     */
    suspend fun uploadRecording(id: Int, file: File, duration: Int) = withContext(Dispatchers.IO) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("accion", "guardar_grabacion")
            .addFormDataPart("llamada_id", id.toString())
            .addFormDataPart("duracion", duration.toString())
            .addFormDataPart("audio", file.name, file.asRequestBody("audio/mp4".toMediaType()))
            .build()
        val json = JSONObject(request(chatUrl("atender.php"), body))
        if (!json.optBoolean("ok")) error(json.optString("mensaje", "No se pudo guardar la grabación."))
    }

    /**
     * Unlike the others, this one catches any failure into a Result and returns the raw response
     * body on success.
     */
    suspend fun finish(id: Int): Result<String> = withContext(Dispatchers.IO) {
        runCatching { request(chatUrl("atender.php"), form("accion" to "finalizar", "llamada_id" to id.toString())) }
    }
}
