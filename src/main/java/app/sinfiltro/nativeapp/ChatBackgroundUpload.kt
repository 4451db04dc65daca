/*
 * Uploads a picked image as the group chat background in a multipart request and applies the
 * server's reply to Compose state. The busy flag is set before the request and cleared in finally
 * on every path. On success, the server's file name replaces the config field, and the local
 * custom background and its stored preference are dropped. Any failure ends up in the error state.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.OpenableColumns

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import app.sinfiltro.nativeapp.data.ApiClient

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

// Sube la imagen elegida como fondo del chat grupal y guarda el archivo devuelto en la configuración del grupo
internal suspend fun uploadChatBackgroundForGroup(
    context: Context,
    uri: Uri,
    conversationId: Int,
    backgroundPrefs: SharedPreferences,
    backgroundKey: String,
    actionBusyState: MutableState<Boolean>,
    groupConfigState: MutableState<NativeGroupPageConfig>,
    customBackgroundState: MutableState<String?>,
    menuActionState: MutableState<String>,
    errorState: MutableState<String?>
) {
    var actionBusy by actionBusyState
    var groupConfig by groupConfigState
    var customBackground by customBackgroundState
    var menuAction by menuActionState
    var error by errorState

    // Plain-text form fields for the action name and for the CSRF token taken from the current
    // group config.
    fun textBody(value: String) = value.toRequestBody("text/plain; charset=utf-8".toMediaTypeOrNull())

    actionBusy = true
    try {
        val resolver = context.contentResolver
        // Falls back to image/jpeg when the resolver knows no type. The name falls back the same
        // way when the query gives no row or a null value.
        val mime = resolver.getType(uri) ?: "image/jpeg"
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: "fondo_grupo.jpg"
        val body = ChatBackgroundFileBody(mime, resolver, uri)
        val part = MultipartBody.Part.createFormData("fondo_chat", name, body)
        val response = ApiClient.api.uploadGroupBackground(
            conversationId,
            textBody("guardar_fondo_chat_grupo"),
            textBody(groupConfig.fondoCsrf),
            part
        )
        val raw = response.string()
        // A reply that is not JSON throws, and the catch below reports it.
        JSONObject(raw).let { json ->
            if (json.optBoolean("ok")) {
                // A missing archivo field stores an empty string.
                val serverArch = json.optString("archivo", "")
                groupConfig = groupConfig.copy(fondoArchivo = serverArch)
                customBackground = null
                backgroundPrefs.edit().remove("bg_$backgroundKey").apply()
                menuAction = "Fondo del grupo guardado para todos los miembros."
            } else {
                error = json.optString("error", "No se pudo subir el fondo del grupo.")
            }
        }
    } catch (exception: Exception) {
        error = exception.message ?: "No se pudo subir el fondo del grupo."
    } finally {
        actionBusy = false
    }
}
