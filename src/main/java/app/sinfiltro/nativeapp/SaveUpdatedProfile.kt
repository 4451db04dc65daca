/*
 * Sends the edited profile fields to editar_perfil.php (multipart, marked as the native app) so
 * the server keeps what the edit screen already shows.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.UserDto
import okhttp3.MultipartBody

internal suspend fun saveUpdatedProfile(updatedUser: UserDto) {
    val parts = listOf(
        MultipartBody.Part.createFormData("nombre", updatedUser.nombre),
        MultipartBody.Part.createFormData("bio", updatedUser.bio),
        MultipartBody.Part.createFormData("estado", updatedUser.estado),
    )
    // It runs unawaited after the screen moved on, so a failed send is dropped rather than thrown.
    runCatching { ApiClient.api.saveNativeProfile(parts).body()?.close() }
}
