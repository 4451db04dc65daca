/*
 * Creates a group on the server from shared Compose dialog state, then confirms it by reloading
 * the group list. run() sets the busy flag and builds a multipart request from the trimmed name
 * and an optional photo streamed from a content Uri. It posts the request, then fetches the list
 * with an empty query, and clears the dialog fields only when the new name appears there. Any
 * thrown exception or unconfirmed result ends up as text in the shared error state.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeGroupItemDto
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.CoroutineScope
import okio.BufferedSink
import org.json.JSONObject

internal class CreateGroupAction(
    private val groupActionBusy: MutableState<Boolean>,
    private val groupActionError: MutableState<String>,
    private val newGroupName: MutableState<String>,
    private val newGroupPhotoUri: MutableState<Uri?>,
    private val context: Context,
    private val groups: MutableState<List<NativeGroupItemDto>>,
    private val createGroupDialog: MutableState<Boolean>
) {
    /**
     * Suspends across two network calls, so it must run in a coroutine; busy stays true for that
     * whole round trip.
     */
    internal suspend fun run() {
        groupActionBusy.value = true
        // Clearing the old error first keeps a message from a previous attempt from surviving a
        // retry.
        groupActionError.value = ""

        try {
            val nameBody = newGroupName.value.trim()
                .toRequestBody("text/plain; charset=utf-8".toMediaTypeOrNull())

            var fotoPart: MultipartBody.Part? = null
            newGroupPhotoUri.value.let { uri ->
                if (uri != null) {
                    val resolver = context.contentResolver
                    // If the resolver reports no type, the part is labelled image/jpeg.
                    val mime = resolver.getType(uri) ?: "image/jpeg"
                    // Only the display-name column is queried; a null cursor or an empty result
                    // gives null.
                    val originalName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                    // Example: an image/png Uri with no display name is sent as foto_grupo.png,
                    // and any type not listed becomes .jpg.
                    val filename = if (!originalName.isNullOrBlank()) originalName else {
                        val ext = when (mime.lowercase()) {
                            "image/png" -> "png"
                            "image/webp" -> "webp"
                            "image/gif" -> "gif"
                            else -> "jpg"
                        }
                        "foto_grupo.$ext"
                    }
                    fotoPart = MultipartBody.Part.createFormData(
                        "foto",
                        filename,
                        object : RequestBody() {
                            override fun contentType() = mime.toMediaTypeOrNull()
                            // -1 marks the length as unknown, so the body is streamed instead of
                            // being sized up front.
                            override fun contentLength(): Long = -1L
                            // The stream is opened when OkHttp writes the body, not when the part
                            // is built, so the Uri must still be readable at send time. A null
                            // stream writes an empty body.
                            override fun writeTo(sink: BufferedSink) {
                                resolver.openInputStream(uri)?.use { input ->
                                    val buf = ByteArray(8192)
                                    var n: Int
                                    while (input.read(buf).also { n = it } != -1) sink.write(buf, 0, n)
                                }
                            }
                        }
                    )
                }
            }

            // Success is judged by the refresh below, but a reply with ok false is a refusal, even
            // when a group of the same name is already listed.
            val created = ApiClient.api.createNativeGroup(nameBody, fotoPart).string()
            val reply = runCatching { JSONObject(created) }.getOrNull()
            // Creation only counts as confirmed once the refreshed list contains the new name
            val refresh = ApiClient.api.nativeGroups("")
            // Matching is case-insensitive on the trimmed name, so typing "  Amigos" is satisfied
            // by a listed "amigos".
            if (reply?.optBoolean("ok", true) != false && refresh.ok && refresh.groups.any { it.nombre.equals(newGroupName.value.trim(), ignoreCase = true) }) {
                groups.value = refresh.groups
                createGroupDialog.value = false
                newGroupName.value = ""
                newGroupPhotoUri.value = null
            } else {
                groupActionError.value = reply?.optString("error")?.takeIf { it.isNotBlank() } ?: "El servidor no confirmó la creación del grupo."
            }
        } catch (e: Exception) {
            // An exception with no message falls back to a generic text.
            groupActionError.value = e.message ?: "No se pudo crear el grupo."
        }

        groupActionBusy.value = false
    }
}

/** The create button's coroutine body: one CreateGroupAction run over the dialog's state. */
internal fun createGroupAction(
    groupActionBusy: MutableState<Boolean>,
    groupActionError: MutableState<String>,
    newGroupName: MutableState<String>,
    newGroupPhotoUri: MutableState<Uri?>,
    context: Context,
    groups: MutableState<List<NativeGroupItemDto>>,
    createGroupDialog: MutableState<Boolean>
): suspend CoroutineScope.() -> Unit = {
    CreateGroupAction(groupActionBusy, groupActionError, newGroupName, newGroupPhotoUri, context, groups, createGroupDialog).run()
}
