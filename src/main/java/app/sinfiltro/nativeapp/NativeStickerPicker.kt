/*
 * The composer's sticker picker, which is also the user's sticker library. It lists the packs on
 * the device (with the packs the user has only on the server, merged in when it opens); a tap on a
 * sticker sends it into the conversation (chat/enviar.php, or grupo_subir.php in a group, as tipo
 * "sticker"), its cross removes it from the pack (DeleteStickerFromPack). "Agregar stickers" turns
 * gallery images into stickers of the pack (ImportStickers), "Compartir pack" puts the pack's link
 * in the composer, and the search looks through the global catalogue (SearchGlobalStickers). A pack
 * shared by link opens its preview from the chat (LoadSharedPackPreviewAction), where it is
 * imported into the user's library.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.sinfiltro.nativeapp.data.ApiClient
import java.io.File
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import org.json.JSONObject

/** The token of a shared pack's link in a message's text, or null. */
internal fun nativeSharedStickerPackToken(text: String): String? =
    Regex("""stickers/compartido/([A-Za-z0-9]+)""").find(text)?.groupValues?.get(1)

/** Sends a sticker file into the conversation; null when the server took it, else the failure. */
internal suspend fun sendChatSticker(isGroup: Boolean, conversationId: Int, file: File, chatMode: String, font: String): String? = try {
    // The sticker goes as the "archivo" part with type image/webp, and the same part object serves
    // both the group and the private branch.
    val part = MultipartBody.Part.createFormData("archivo", file.name, StickerRequestBody("image/webp", file))
    // One "0" text part is reused for every field of both upload calls that takes it, so each call
    // gets its own reference to the same part.
    val none = nativeTextPart("0")
    if (isGroup) {
        // The group upload is read as raw JSON: only its "ok" flag decides success, and a
        // refusal's text comes from "error".
        val answer = JSONObject(
            ApiClient.api.uploadGroupAttachment(
                nativeTextPart(conversationId.toString()), nativeTextPart("sticker"), none, nativeTextPart(""), none, nativeTextPart(font),
                nativeTextPart("[]"), none, none, none, nativeTextPart(""), nativeTextPart(""), part,
            ).string(),
        )
        // When the refusal has no usable text, as in {"ok":false,"error":""}, ifBlank yields the
        // default message, so the caller always gets a non-blank failure.
        if (answer.optBoolean("ok")) null else answer.optString("error").ifBlank { "No se pudo enviar el sticker." }
    } else {
        // The private upload returns a typed response whose ok, error and message fields are read
        // directly.
        val sent = ApiClient.api.sendPrivateAttachment(
            nativeTextPart(conversationId.toString()), nativeTextPart(""), nativeTextPart("sticker"), nativeTextPart(chatMode),
            nativeTextPart(font), none, none, part,
        )
        // Failure text is chosen in order: error, then message, then the default. So {ok=false,
        // error=null, message="x"} returns "x".
        if (sent.ok) null else sent.error ?: sent.message ?: "No se pudo enviar el sticker."
    }
} catch (e: Exception) {
    // Any exception from either call or from parsing becomes its message (or the default). The
    // function reports failure only through its return value and never throws an Exception to the
    // caller.
    e.message ?: "No se pudo enviar el sticker."
}

/**
 * The dialog's state is remembered without keys, so it lasts while the dialog stays composed and
 * starts over from the stored packs each time it opens.
 */
@Composable
internal fun NativeStickerPickerDialog(onDismiss: () -> Unit, onShareLink: (String) -> Unit, onSend: suspend (File) -> String?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are the same "sf_stickers" preferences that loadStickerPacks and saveStickerPacks read
    // and write.
    val stickerPrefs = remember { context.getSharedPreferences("sf_stickers", Context.MODE_PRIVATE) }
    // The device's packs show at once. mergeStickerLibrary later replaces this value through
    // saveStickerPacks when the server adds packs.
    val stickerPacks = remember { mutableStateOf(loadStickerPacks(stickerPrefs)) }
    // The selected index starts at 0 even when there are no packs. The getOrNull below turns an
    // out-of-range index into no pack.
    val stickerSelectedPack = remember { mutableIntStateOf(0) }
    val stickerEditPack = remember { mutableIntStateOf(-1) }
    val stickerBusy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val searchText = remember { mutableStateOf("") }
    val globalPacks = remember { mutableStateOf(emptyList<JSONObject>()) }
    val globalItems = remember { mutableStateOf(emptyList<JSONObject>()) }
    val globalLoading = remember { mutableStateOf(false) }
    // The merge runs once per opening. A failure only shows its message, and the packs already on
    // the device stay listed.
    LaunchedEffect(Unit) {
        runCatching { mergeStickerLibrary(context, stickerPacks, stickerPrefs) }.onFailure { error.value = it.message ?: "No se pudo cargar tu biblioteca." }
    }
    // GetMultipleContents gives an empty list when the user picks nothing, and then no import is
    // launched.
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) scope.launch {
            importStickers(context, uris, stickerBusy, stickerEditPack, stickerSelectedPack, stickerPacks, stickerPrefs, error)
        }
    }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = Color.White) {
            Column(Modifier.padding(14.dp).verticalScroll(rememberScrollState())) {
                Text("Stickers", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                if (stickerBusy.value) Text("Procesando…", color = Muted, fontSize = 13.sp)
                if (error.value.isNotBlank()) Text(error.value, color = Red, fontSize = 13.sp)
                // Reading the state here makes the dialog recompose whenever saveStickerPacks
                // replaces the list.
                val packs = stickerPacks.value
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // A pack's button selects it by its position in the list. The selected pack's
                    // name is drawn red, the others in Ink.
                    packs.forEachIndexed { i, pack ->
                        TextButton(onClick = { stickerSelectedPack.intValue = i }) {
                            Text(pack.optString("name"), color = if (i == stickerSelectedPack.intValue) Red else Ink)
                        }
                    }
                }
                // A null pack (no packs, or an index past the end) leaves items empty and hides
                // "Compartir pack".
                val pack = packs.getOrNull(stickerSelectedPack.intValue)
                // The pack's "items" are read as local file paths, in stored order.
                val items = pack?.optJSONArray("items")?.let { array -> List(array.length()) { array.optString(it) } }.orEmpty()
                if (items.isEmpty()) Text("Agrega imágenes de tu galería para crear stickers.", color = Muted, fontSize = 13.sp)
                // Stickers are laid out four per row, and withIndex keeps each one's position in
                // the pack. For example, six stickers give rows of four and two, with indexes 0 to
                // 5.
                items.withIndex().chunked(4).forEach { row ->
                    Row {
                        row.forEach { (index, path) ->
                            Column(Modifier.padding(4.dp)) {
                                // Each path is decoded once per path. A missing or unreadable file
                                // gives null, and the tile then shows its text label instead of an
                                // image.
                                val bitmap = remember(path) { BitmapFactory.decodeFile(path) }
                                // A tap while busy does nothing. Otherwise the busy flag covers
                                // the send, and a returned failure text becomes the dialog's
                                // error.
                                val send = {
                                    if (!stickerBusy.value) scope.launch {
                                        setStickerBusy(stickerBusy, true)
                                        onSend(File(path))?.let { error.value = it }
                                        setStickerBusy(stickerBusy, false)
                                    }
                                }
                                // The label counts from 1, so index 0 is "Sticker del paquete 1".
                                val label = "Sticker del paquete ${index + 1}"
                                if (bitmap != null) Image(bitmap.asImageBitmap(), label, Modifier.size(64.dp).clickable { send() })
                                else Text(label, color = Ink, fontSize = 11.sp, modifier = Modifier.size(64.dp).clickable { send() })
                                Text("✕ Quitar", color = Red, fontSize = 11.sp, modifier = Modifier.clickable {
                                    scope.launch {
                                        // Both the index and the path are passed, so the removal
                                        // knows which entry in the pack is meant.
                                        deleteStickerFromPack(index, path, context, stickerBusy, stickerPacks, stickerSelectedPack, stickerPrefs, error)
                                    }
                                })
                            }
                        }
                    }
                }
                Row {
                    // The picker is limited to image types, and it is disabled while other work
                    // runs.
                    TextButton(enabled = !stickerBusy.value, onClick = { pickImages.launch("image/*") }) { Text("Agregar stickers") }
                    if (pack != null) TextButton(enabled = !stickerBusy.value, onClick = {
                        scope.launch {
                            setStickerBusy(stickerBusy, true)
                            try {
                                // Syncing first gives the pack a server id and uploads its files.
                                // The sync writes server_id into this same JSONObject, which the
                                // share call then reads.
                                syncLocalStickerPack(context, stickerPacks, stickerPrefs, pack)
                                val shared = JSONObject(ApiClient.api.shareStickerPack(packId = pack.optInt("server_id")).string())
                                // On success the server's "enlace" is passed to onShareLink.
                                // Otherwise the server's message, or the default, becomes the
                                // error.
                                if (shared.optBoolean("ok")) onShareLink(shared.optString("enlace"))
                                else error.value = shared.optString("message", "No se pudo compartir el paquete.")
                            } catch (e: Exception) {
                                error.value = e.message ?: "No se pudo compartir el paquete."
                            } finally {
                                // The busy flag is cleared whether the sync or the share
                                // succeeded, was refused or threw.
                                setStickerBusy(stickerBusy, false)
                            }
                        }
                    }) { Text("Compartir pack") }
                }
                OutlinedTextField(searchText.value, { searchText.value = it }, label = { Text("Buscar stickers") }, singleLine = true)
                // The loading flag is set inside the click itself, so the button is disabled
                // before the coroutine starts and a second tap cannot start another search.
                TextButton(enabled = !globalLoading.value, onClick = {
                    setStickerGlobalLoading(globalLoading, true)
                    scope.launch { searchGlobalStickers(searchText, globalPacks, globalItems, error, globalLoading) }
                }) { Text(if (globalLoading.value) "Buscando…" else "Buscar") }
                globalPacks.value.forEach { found ->
                    val count = globalItems.value.count { it.optInt("pack_id") == found.optInt("id") }
                    Text("${found.optString("nombre")} · $count stickers", color = Ink, fontSize = 14.sp)
                }
                TextButton(onClick = onDismiss) { Text("Cerrar") }
            }
        }
    }
}

/** A pack shared by link: its name and stickers, imported into the user's library on request. */
@Composable
internal fun NativeSharedStickerPackDialog(pack: JSONObject, loading: Boolean, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The notice is keyed on the pack, so showing another pack clears the previous import result.
    val notice = remember(pack) { mutableStateOf("") }
    val stickers = pack.optJSONArray("stickers")
    // With no "stickers" array the count is 0, and nothing is listed.
    val count = stickers?.length() ?: 0
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = Color.White) {
            Column(Modifier.padding(14.dp)) {
                Text("Paquete: ${pack.optString("name")}", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(if (loading) "Cargando…" else "$count stickers", color = Muted, fontSize = 13.sp)
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // Each sticker is drawn from its "archivo" without controls. A missing entry
                    // or field gives an empty source.
                    for (i in 0 until count) SinfGenericMedia(
                        stickers?.optJSONObject(i)?.optString("archivo").orEmpty(), "sticker", Modifier.size(56.dp).padding(2.dp),
                        showControls = false, contentDescription = "Sticker compartido ${i + 1}",
                    )
                }
                if (notice.value.isNotBlank()) Text(notice.value, color = Ink, fontSize = 13.sp)
                // Importing is disabled while the pack is still loading.
                TextButton(enabled = !loading, onClick = {
                    scope.launch {
                        // The notice becomes the success text, the server's refusal message, or
                        // the thrown error's message, because runCatching catches every failure of
                        // the call.
                        notice.value = runCatching {
                            val answer = JSONObject(ApiClient.api.importSharedStickerPack(token = pack.optString("token")).string())
                            if (answer.optBoolean("ok")) "Paquete importado." else answer.optString("message", "No se pudo importar el paquete.")
                        }.getOrElse { it.message ?: "No se pudo importar el paquete." }
                    }
                }) { Text("Importar paquete") }
                TextButton(onClick = onDismiss) { Text("Cerrar") }
            }
        }
    }
}
