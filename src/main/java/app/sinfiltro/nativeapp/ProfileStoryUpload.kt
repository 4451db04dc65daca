/*
 * Uploads a story picked from a content URI or exported to a local clip file, sending it to the
 * server as a multipart form and then reloading the profile's stories. The media is first copied
 * into a uniquely named cache file, then checked for emptiness and size, then posted, and the JSON
 * reply is read for the server's verdict. The function reads the clip path, video flag and title
 * from shared Compose state, and writes the refreshed story list and the cleared selection. The
 * finally block always deletes the cache copy and resets uploadingStory, whether the upload
 * succeeded or failed.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.UserDto
import java.io.File
import java.net.URLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun uploadProfileStory(
    mediaUri: Uri,
    storyContext: Context,
    user: UserDto,
    exportedClipPath: MutableState<String?>,
    selectedStoryIsVideo: MutableState<Boolean>,
    storyTitle: MutableState<String>,
    profileStoryItems: MutableState<List<NativeStoryItem>>,
    selectedStoryUri: MutableState<Uri?>,
    uploadingStory: MutableState<Boolean>
) {
    var uploadFile: File? = null

    try {
        // An exported clip path wins over the picked URI. A source starting with "/" is treated as
        // a filesystem path; anything else is read through the content resolver.
        val source = exportedClipPath.value ?: mediaUri.toString()
        val mime = if (source.startsWith("/")) {
            URLConnection.guessContentTypeFromName(source)
                ?: if (selectedStoryIsVideo.value) "video/mp4" else "image/jpeg"
        } else {
            storyContext.contentResolver.getType(mediaUri)
                ?: if (selectedStoryIsVideo.value) "video/mp4" else "image/jpeg"
        }
        // Matching is by substring and in this order, so "video/webm" gives "webm" and
        // "image/jpeg" gives "jpg". A type matching none of these, such as "video/3gpp", falls
        // back on the video flag and gives "mp4".
        val extension = when {
            mime.contains("webm", true) -> "webm"
            mime.contains("quicktime", true) -> "mov"
            mime.contains("png", true) -> "png"
            mime.contains("webp", true) -> "webp"
            mime.contains("gif", true) -> "gif"
            mime.contains("jpeg", true) -> "jpg"
            mime.contains("mp4", true) -> "mp4"
            selectedStoryIsVideo.value -> "mp4"
            else -> "jpg"
        }

        // The millisecond timestamp keeps repeated uploads from sharing a cache name.
        uploadFile = File(storyContext.cacheDir, "story_upload_${System.currentTimeMillis()}.$extension")
        // If openInputStream returns null, nothing is written, so the existence check below fails
        // with the empty-file message.
        withContext(Dispatchers.IO) {
            // Copy the exported clip or the picked content into the cache file
            val target = uploadFile!!
            if (source.startsWith("/")) {
                File(source).copyTo(target, overwrite = true)
            } else {
                storyContext.contentResolver.openInputStream(mediaUri)?.use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                }
            }
        }

        val finalFile = uploadFile!!
        check(finalFile.exists() && finalFile.length() > 0) { "El archivo seleccionado está vacío." }
        // The limit is 52,428,800 bytes. A failed check throws IllegalStateException, whose
        // message is then shown by the catch block.
        check(finalFile.length() <= 50L * 1024L * 1024L) { "La historia no puede superar 50 MB." }

        val filePart = MultipartBody.Part.createFormData(
            "archivo_historia",
            finalFile.name,
            finalFile.asRequestBody((mime.ifBlank { "application/octet-stream" }).toMediaType())
        )
        val response = ApiClient.api.uploadProfileStory(
            "subir_historia".toRequestBody("text/plain; charset=utf-8".toMediaType()),
            storyTitle.value.trim().toRequestBody("text/plain; charset=utf-8".toMediaType()),
            filePart
        )
        val json = JSONObject(response.string())
        // A reply without ok=true fails with the server's mensaje, or with the default text when
        // mensaje is blank.
        if (!json.optBoolean("ok")) throw IllegalStateException(json.optString("mensaje").ifBlank { "No se pudo publicar la historia." })
        profileStoryItems.value = loadNativeStories(user.id)
        selectedStoryUri.value = null
        Toast.makeText(storyContext, "Historia publicada.", Toast.LENGTH_SHORT).show()
    } catch (error: Exception) {
        // Network, parsing and check failures all end here as a long toast. The story list and
        // selection are left unchanged.
        Toast.makeText(storyContext, error.message ?: "No se pudo subir la historia.", Toast.LENGTH_LONG).show()
    } finally {
        uploadFile?.delete()
        uploadingStory.value = false
    }
}
