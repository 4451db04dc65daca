/*
 * Sends an edited profile to editar_perfil.php (multipart, marked as the native app): the name,
 * state, bio and accessory, every profile_info field, every privacy switch as "1" or "0", and the
 * newly picked avatar (foto_perfil), cover (portada) and background (fondo_perfil) files, or
 * quitar_fondo to drop the background. On success the saved user is read back from api/v1/me.php;
 * a refused or failed save throws with the server's message.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.net.Uri
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.UserDto
import com.google.gson.Gson
import okhttp3.MultipartBody
import org.json.JSONObject

internal suspend fun saveUpdatedProfile(
    context: Context,
    updatedUser: UserDto,
    avatar: Uri?,
    cover: Uri?,
    background: Uri?,
    removeBackground: Boolean,
): UserDto {
    val gson = Gson()
    val parts = mutableListOf(
        MultipartBody.Part.createFormData("nombre", updatedUser.nombre),
        MultipartBody.Part.createFormData("estado", updatedUser.estado),
        MultipartBody.Part.createFormData("bio", updatedUser.bio),
        MultipartBody.Part.createFormData("accesorio_perfil", updatedUser.accesorio_perfil),
    )
    gson.toJsonTree(updatedUser.profile_info).asJsonObject.entrySet().forEach { (name, value) ->
        parts += MultipartBody.Part.createFormData(name, value.asString)
    }
    gson.toJsonTree(updatedUser.privacy).asJsonObject.entrySet().forEach { (name, value) ->
        parts += MultipartBody.Part.createFormData(name, if (value.asBoolean) "1" else "0")
    }
    listOf("foto_perfil" to avatar, "portada" to cover, "fondo_perfil" to background).forEach { (name, uri) ->
        if (uri != null) parts += pickedFilePart(context, name, uri)
    }
    if (removeBackground) parts += MultipartBody.Part.createFormData("quitar_fondo", "1")
    val response = ApiClient.api.saveNativeProfile(parts)
    val body = JSONObject(response.body()?.string()?.takeIf { it.isNotBlank() } ?: "{}")
    if (!response.isSuccessful || !body.optBoolean("ok")) {
        error(body.optString("message").ifBlank { "No se pudo guardar el perfil (${response.code()})." })
    }
    return ApiClient.api.me().user ?: updatedUser
}

/** A file the user picked, as a multipart file part named after its field. */
internal fun pickedFilePart(context: Context, name: String, uri: Uri): MultipartBody.Part {
    val type = context.contentResolver.getType(uri) ?: "application/octet-stream"
    val fileName = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { '.' in it } ?: "$name.${type.substringAfter('/')}"
    return MultipartBody.Part.createFormData(name, fileName, ChatBackgroundFileBody(type, context.contentResolver, uri))
}
