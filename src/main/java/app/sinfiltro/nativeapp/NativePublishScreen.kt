/*
 * Publishes a post: a text box, an optional photo or video picked from the device, and where the
 * post goes: the user's own profile, or one of the groups they belong to (listed from
 * api/v1/groups.php). An ordinary post goes to publicar.php (multipart, with an empty file part
 * when there is no file); a group post goes to publicar.php?modo=grupo with the group's id. Then
 * onCreated returns to the feed and reloads it. The server's refusal or a connection error shows
 * under the button.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeGroupItemDto
import app.sinfiltro.nativeapp.data.UserDto
import java.net.URLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The text, busy flag, error message and chosen group are kept with rememberSaveable and survive
 * the activity being recreated; the picked file is kept with plain remember and is lost then, so
 * the button goes back to "Añadir foto o video".
 */
@Composable
internal fun NativePublishScreen(
    isDarkMode: Boolean,
    onBack: () -> Unit,
    onCreated: () -> Unit,
    currentUser: UserDto?,
    isGhostMode: Boolean,
    onDarkModeToggle: () -> Unit,
    onOpenHomeSearch: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenPanel: () -> Unit,
    onOpenProfile: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var text by rememberSaveable { mutableStateOf("") }
    var busy by rememberSaveable { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf("") }
    var picked by remember { mutableStateOf<Uri?>(null) }
    var groupId by rememberSaveable { mutableIntStateOf(0) }
    // The load runs once, when the screen enters composition. Only groups with is_member are
    // offered. A failed call yields an empty list, which hides the chip row, so the post can then
    // only go to the profile.
    val groups by produceState(emptyList<NativeGroupItemDto>()) {
        value = runCatching { ApiClient.api.nativeGroups().groups.filter { it.is_member } }.getOrDefault(emptyList())
    }
    // A cancelled picker returns null, and the earlier choice stays.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) picked = uri }
    NativeScreenScaffold(title = "Publicar", onBack = onBack) {
        OutlinedTextField(text, { text = it }, label = { Text("¿Qué quieres compartir?") }, modifier = Modifier.fillMaxWidth())
        if (groups.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = groupId == 0, onClick = { groupId = 0 }, label = { Text("Mi perfil") })
                groups.forEach { group -> FilterChip(selected = groupId == group.id, onClick = { groupId = group.id }, label = { Text(group.nombre) }) }
            }
        }
        OutlinedButton(
            onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        ) { Text(picked?.let { "Archivo: ${it.lastPathSegment}" } ?: "Añadir foto o video") }
        Button(
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            onClick = {
                busy = true
                scope.launchSafely {
                    // The whole try expression becomes the message: "" on success, otherwise the
                    // status text or the exception text.
                    message = try {
                        // The file is read on the IO dispatcher because publicationFilePart loads
                        // all of its bytes into memory.
                        val file = picked?.let { withContext(Dispatchers.IO) { publicationFilePart(context, it) } }
                        val tipo = file?.second ?: "texto"
                        // With no file, tipo is "texto" and the form still carries an archivo part
                        // with an empty name and zero bytes.
                        val archivo = file?.first ?: MultipartBody.Part.createFormData("archivo", "", ByteArray(0).toRequestBody())
                        fun part(value: String) = value.toRequestBody()
                        val response = if (groupId > 0) {
                            ApiClient.api.publishGroupNative(
                                listOf(
                                    MultipartBody.Part.createFormData("grupo_id", groupId.toString()),
                                    MultipartBody.Part.createFormData("tipo_publicacion", tipo),
                                    MultipartBody.Part.createFormData("descripcion", text),
                                    archivo,
                                )
                            )
                        } else {
                            // These parts are positional, so they must stay in the order
                            // publishNative declares its parameters; tipo is the fifth and the
                            // text is the sixth.
                            ApiClient.api.publishNative(
                                part("normal"), part("normal"), part("0"), part("0"), part(tipo), part(text),
                                part(""), part("0"), part("0"), archivo,
                            )
                        }
                        // The body is closed unread, since only the status code decides the
                        // outcome.
                        response.body()?.close()
                        // For example, a 500 answer gives "No se pudo publicar (500).", and the
                        // text and file are kept so the user can retry.
                        if (response.isSuccessful) "" else "No se pudo publicar (${response.code()})."
                    } catch (e: Exception) {
                        e.message ?: "No se pudo conectar con Sin/Filtro."
                    }
                    // busy is cleared on both paths before onCreated, so the button never stays
                    // disabled after a failure.
                    busy = false
                    // Only success clears the form and leaves the screen.
                    if (message.isEmpty()) {
                        text = ""
                        picked = null
                        onCreated()
                    }
                }
            }
        ) { Text(if (busy) "Publicando…" else "Publicar") }
        if (message.isNotBlank()) Text(message, color = Red)
    }
}

/**
 * The picked file as the archivo part, with the publication type its kind gives: imagen, video
 * or audio.
 */
private fun publicationFilePart(context: Context, uri: Uri): Pair<MultipartBody.Part, String> {
    val name = uri.lastPathSegment?.substringAfterLast('/') ?: "archivo"
    // The resolver's type comes first, then a guess from the name's extension, then
    // application/octet-stream. A name like "42" has no extension, so if the resolver also gives
    // nothing the type is octet-stream.
    val mime = context.contentResolver.getType(uri) ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
    // An input stream that cannot be opened sends an empty byte array rather than failing.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
    // Any type that is neither video nor audio counts as imagen, octet-stream included.
    val tipo = when {
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "audio"
        else -> "imagen"
    }
    return MultipartBody.Part.createFormData("archivo", name, bytes.toRequestBody(mime.toMediaTypeOrNull())) to tipo
}
