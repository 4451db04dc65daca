/*
 * Edits the signed-in profile: photo, cover, background and accessory (ProfileEditSectionContent),
 * name, state, bio and the profile details, the profile colour (the choices come from
 * api/v1/profile-edit-options.php) and the privacy switches. Guardar sends it all through
 * saveUpdatedProfile and hands the user the server saved to onSaved; a refused save stays on the
 * screen with its message. The profile's music and voice note are uploaded on their own to
 * api/v1/profile-audio.php as soon as they are picked. The screen also leads to the app-lock
 * settings, logs out, and deletes the account (eliminar-cuenta.php checks the password), which
 * then logs out.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.ProfileInfoDto
import app.sinfiltro.nativeapp.data.ProfilePrivacyDto
import app.sinfiltro.nativeapp.data.UserDto
import app.sinfiltro.nativeapp.ui.theme.LocalSinFiltroTokens
import com.google.gson.Gson
import okhttp3.MultipartBody
import org.json.JSONObject

// The profile details the screen edits, by their profile_info field.
private val profileInfoFields = listOf(
    "pronombres" to "Pronombres", "fecha_nacimiento" to "Fecha de nacimiento", "ubicacion" to "Ubicación",
    "sitio_web" to "Sitio web", "profesion" to "Profesión", "estudios" to "Estudios", "intereses" to "Intereses",
    "hobbies" to "Hobbies", "musica" to "Música favorita", "pelicula" to "Película favorita", "serie" to "Serie favorita",
    "videojuego" to "Videojuego favorito", "frase" to "Frase",
)

/**
 * Each switch is stored under its key in the privacy map, and that map is turned back into a
 * ProfilePrivacyDto through Gson when saving, so a key must match the DTO's serialized field name
 * for its value to be kept.
 */
private val profilePrivacyFields = listOf(
    "mostrar_fecha_nacimiento" to "Mostrar mi fecha de nacimiento", "mostrar_ubicacion" to "Mostrar mi ubicación",
    "mostrar_enlaces" to "Mostrar mis enlaces", "mostrar_seguidores" to "Mostrar mis seguidores",
    "mostrar_siguiendo" to "Mostrar a quién sigo", "mostrar_estado" to "Mostrar mi estado",
    "cuenta_privada" to "Cuenta privada", "permitir_mensajes" to "Permitir mensajes",
    "permitir_comentarios" to "Permitir comentarios", "mostrar_ultima_conexion" to "Mostrar mi última conexión",
)

/**
 * Nothing typed or picked here reaches the server until Guardar, except the music and voice note,
 * which upload as soon as they are picked. The edit state is keyed on user.id, so if a different
 * user is passed in, it starts again from that user's values.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NativeEditProfileScreen(
    user: UserDto,
    isDarkMode: Boolean,
    onBack: () -> Unit,
    onSaved: (UserDto) -> Unit,
    onOpenAppLockSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    val tokens = LocalSinFiltroTokens.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val gson = remember { Gson() }
    // rememberSaveable keeps the typed text across activity recreation and resets it to the user's
    // value when user.id changes.
    var nombre by rememberSaveable(user.id) { mutableStateOf(user.nombre) }
    var estado by rememberSaveable(user.id) { mutableStateOf(user.estado) }
    var bio by rememberSaveable(user.id) { mutableStateOf(user.bio) }
    // Details and switches are edited as their JSON fields, and read back into the DTOs on saving.
    val info = remember(user.id) {
        // Gson's default toJsonTree leaves out null fields, so a detail the user never filled has
        // no key here, and its text field shows "" through orEmpty().
        mutableStateMapOf<String, String>().apply {
            gson.toJsonTree(user.profile_info).asJsonObject.entrySet().forEach { (name, value) -> put(name, value.asString) }
        }
    }
    val privacy = remember(user.id) {
        mutableStateMapOf<String, Boolean>().apply {
            // Each privacy field is read as a boolean; a field missing from the tree has no key,
            // and its switch shows off because the check is privacy[field] == true.
            gson.toJsonTree(user.privacy).asJsonObject.entrySet().forEach { (name, value) -> put(name, value.asBoolean) }
        }
    }
    // The accessory is held as a MutableState so ProfileEditSectionContent can change it and the
    // save button can read it back.
    val accessory = remember(user.id) { mutableStateOf(user.accesorio_perfil) }
    // The picked images are only kept as Uris on this screen and are handed as they are to
    // saveUpdatedProfile when Guardar is pressed; unlike the fields above, they are not keyed on
    // user.id.
    val avatarUri = remember { mutableStateOf<Uri?>(null) }
    val coverUri = remember { mutableStateOf<Uri?>(null) }
    val backgroundUri = remember { mutableStateOf<Uri?>(null) }
    val removeBackground = remember { mutableStateOf(false) }
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) avatarUri.value = it }
    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) coverUri.value = it }
    val backgroundPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        if (it != null) {
            // Picking a new background clears a pending removal, so a save never carries both a
            // new background and the removal flag.
            backgroundUri.value = it
            removeBackground.value = false
        }
    }
    // Holds the text of the latest audio upload's outcome, replaced by each new upload.
    var audioMessage by remember { mutableStateOf("") }
    // uploadProfileAudio catches its own failures and always returns a message, so the coroutine
    // only ever sets this text.
    val musicPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launchSafely { audioMessage = uploadProfileAudio(context, uri, "musica") }
    }
    val voicePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launchSafely { audioMessage = uploadProfileAudio(context, uri, "voz") }
    }
    // The colour choices load once, when the screen enters composition. They start empty, and any
    // failure also leaves them empty, which hides the colour section. The !! cannot fail, because
    // a missing array gives a length of 0. For example, {"colores":["#FF0000","#00AA00"]} gives
    // two swatches.
    val colorChoices by produceState(emptyList<String>()) {
        value = runCatching {
            val colors = JSONObject(ApiClient.api.profileEditOptions().string()).optJSONArray("colores")
            List(colors?.length() ?: 0) { colors!!.getString(it) }
        }.getOrDefault(emptyList())
    }
    // While saving is true, Guardar is disabled, so a second save cannot start before the first
    // one returns.
    var saving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf("") }
    val fieldModifier = Modifier.fillMaxWidth()

    NativeScreenScaffold(title = "Editar perfil", onBack = onBack) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The section gets the picker launchers and the same Uri, removal and accessory states
            // that the save button reads, so choices made there are included when saving.
            ProfileEditSectionContent(
                tokens.surfaceInput, user, coverUri, tokens.textMuted, avatarUri, avatarPicker, tokens.textPrimary,
                coverPicker, backgroundPicker, backgroundUri, removeBackground, accessory,
            )
            OutlinedTextField(nombre, { nombre = it }, fieldModifier, label = { Text("Nombre") }, singleLine = true)
            OutlinedTextField(estado, { estado = it }, fieldModifier, label = { Text("Estado") }, singleLine = true)
            OutlinedTextField(bio, { bio = it }, fieldModifier, label = { Text("Biografía") })
            // Typing adds or replaces the detail's key in the info map, which is read back into
            // ProfileInfoDto when saving.
            profileInfoFields.forEach { (field, label) ->
                OutlinedTextField(info[field].orEmpty(), { info[field] = it }, fieldModifier, label = { Text(label) }, singleLine = true)
            }
            // When the options failed to load or came back empty, the whole colour block is left
            // out.
            if (colorChoices.isNotEmpty()) {
                Text("Color del perfil", color = tokens.textPrimary, fontWeight = FontWeight.SemiBold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    colorChoices.forEach { choice ->
                        val swatch = runCatching { Color(android.graphics.Color.parseColor(choice)) }.getOrDefault(Color.Gray)
                        Box(
                            Modifier
                                .size(34.dp)
                                .clip(CircleShape)
                                .background(swatch)
                                .border(if (info["color_perfil"] == choice) 3.dp else 1.dp, tokens.textPrimary, CircleShape)
                                .clickable { info["color_perfil"] = choice }
                                .semantics { contentDescription = "Color $choice" },
                        )
                    }
                }
            }
            Text("Privacidad", color = tokens.textPrimary, fontWeight = FontWeight.SemiBold)
            // The whole row handles the tap with Role.Switch, while the Switch itself has no
            // callback and only shows the state. This gives one tap target and one accessibility
            // node per setting.
            profilePrivacyFields.forEach { (field, label) ->
                Row(
                    Modifier.toggleable(privacy[field] == true, role = Role.Switch) { privacy[field] = it },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label, color = tokens.textPrimary, modifier = Modifier.weight(1f))
                    Switch(checked = privacy[field] == true, onCheckedChange = null)
                }
            }
            // The save builds the updated profile with copy, so any field not edited here keeps
            // the value it had in user. The two maps go through Gson back into their DTOs, and
            // keys that match no DTO field are dropped.
            Button(
                enabled = !saving,
                onClick = {
                    saving = true
                    saveError = ""
                    val updated = user.copy(
                        nombre = nombre, estado = estado, bio = bio, accesorio_perfil = accessory.value,
                        profile_info = gson.fromJson(gson.toJsonTree(info), ProfileInfoDto::class.java),
                        privacy = gson.fromJson(gson.toJsonTree(privacy), ProfilePrivacyDto::class.java),
                    )
                    scope.launchSafely {
                        // On success, the UserDto returned by saveUpdatedProfile goes to onSaved;
                        // a thrown error shows its message, or the generic text if it has none.
                        runCatching {
                            saveUpdatedProfile(context, updated, avatarUri.value, coverUri.value, backgroundUri.value, removeBackground.value)
                        }.onSuccess(onSaved).onFailure { saveError = it.message ?: "No se pudo guardar el perfil." }
                        // saving is reset after both success and failure, so a refused save can be
                        // tried again.
                        saving = false
                    }
                },
                modifier = fieldModifier,
            ) { Text(if (saving) "Guardando…" else "Guardar") }
            if (saveError.isNotBlank()) Text(saveError, color = Red)
            Text("Música y voz del perfil", color = tokens.textPrimary, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(onClick = { musicPicker.launch("audio/*") }, modifier = Modifier.weight(1f)) { Text("Elegir música") }
                OutlinedButton(onClick = { voicePicker.launch("audio/*") }, modifier = Modifier.weight(1f)) { Text("Elegir nota de voz") }
            }
            if (audioMessage.isNotBlank()) Text(audioMessage, color = tokens.textMuted)
            TextButton(onClick = onOpenAppLockSettings) { Text("Bloqueo de la APK") }
            TextButton(onClick = onLogout) { Text("Cerrar sesión", color = Red) }
            // A confirmed deletion calls the same onLogout as Cerrar sesión.
            DeleteAccountSection(onDeleted = onLogout)
        }
    }
}

/** Uploads a picked audio as the profile's music or voice note and returns what the server said. */
private suspend fun uploadProfileAudio(context: Context, uri: Uri, kind: String): String = runCatching {
    // The form sends tipo ("musica" or "voz") and the file under archivo.
    val parts = listOf(MultipartBody.Part.createFormData("tipo", kind), pickedFilePart(context, "archivo", uri))
    val answer = JSONObject(ApiClient.api.saveProfileAudio(parts).string())
    // The server's message is preferred. If it is blank, the ok flag picks the text, so
    // {"ok":true} gives "Audio guardado.". A network error or a reply that is not JSON falls to
    // the getOrElse text.
    answer.optString("message").ifBlank { if (answer.optBoolean("ok")) "Audio guardado." else "No se pudo guardar el audio." }
}.getOrElse { "No se pudo guardar el audio." }

/**
 * Deleting the account asks for the password, the word ELIMINAR and the acceptance of what is
 * lost; the server checks them all, and only its yes logs out.
 */
@Composable
private fun DeleteAccountSection(onDeleted: () -> Unit) {
    val tokens = LocalSinFiltroTokens.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These fields use plain remember, so they are kept only while this section stays in
    // composition.
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var accepted by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    Text("Eliminar cuenta", color = Red, fontWeight = FontWeight.Bold)
    OutlinedTextField(
        password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Contraseña actual") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
    OutlinedTextField(confirmation, { confirmation = it }, Modifier.fillMaxWidth(), label = { Text("Escribe ELIMINAR para confirmar") }, singleLine = true)
    Row(Modifier.toggleable(accepted, role = Role.Checkbox) { accepted = it }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = accepted, onCheckedChange = null)
        Text("Entiendo que perderé mi perfil, mis publicaciones y mis mensajes", color = tokens.textPrimary)
    }
    // The button is always enabled; the password, the word and the checkbox are all checked by the
    // server, not here.
    Button(
        onClick = {
            scope.launchSafely {
                // A failed request or a reply that cannot be parsed gives null, which lands in the
                // failure branch.
                val answer = runCatching { JSONObject(ApiClient.api.deleteAccount(password, confirmation, accepted).string()) }.getOrNull()
                // Only an explicit ok of true shows the toast and logs out; a false or missing ok
                // keeps the user on this screen.
                if (answer?.optBoolean("ok") == true) {
                    Toast.makeText(context, "Tu cuenta se eliminó.", Toast.LENGTH_SHORT).show()
                    onDeleted()
                } else {
                    // The server's own message is shown when it has one; otherwise the generic
                    // failure text is shown.
                    message = answer?.optString("message")?.takeIf { it.isNotBlank() } ?: "No se pudo eliminar la cuenta."
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Eliminar mi cuenta") }
    if (message.isNotBlank()) Text(message, color = Red)
}
