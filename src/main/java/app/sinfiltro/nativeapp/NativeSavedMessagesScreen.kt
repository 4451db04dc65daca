/*
 * Saved messages: a box to write a personal note (SaveNoteAction), then each item of
 * guardar_mensajes.php?accion=listar (its text or file, who wrote it and where, when it was
 * saved). The screen starts from the offline copy (ApiClient.cachedSavedMessages) and replaces it
 * with the server's list, which it keeps as the new copy; it asks again after a note is saved. A
 * tapped item that came from a chat opens that conversation (OpenConversationClick); "Quitar"
 * removes an item (RemoveSavedMessageClick).
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeSavedMessageDto
import app.sinfiltro.nativeapp.ui.theme.LocalSinFiltroTokens

// The same key RemoveSavedMessageClick marks while it removes the item.
private fun savedMessageKey(item: NativeSavedMessageDto): Any = "${item.clase}:${item.id}:${item.origen_tipo}:${item.mensaje_id}"

/**
 * onOpenConversation is handed to OpenConversationClick. The list state lives here and is shared
 * with SaveNoteAction and RemoveSavedMessageClick, which receive the MutableState objects
 * themselves and change them.
 */
@Composable
internal fun NativeSavedMessagesScreen(
    isDarkMode: Boolean,
    onBack: () -> Unit,
    onOpenConversation: (Boolean, Int) -> Unit,
) {
    val tokens = LocalSinFiltroTokens.current
    val scope = rememberCoroutineScope()
    // Starting from the cached copy lets earlier items show at once and stay visible when the
    // network fails.
    val messages = remember { mutableStateOf(ApiClient.cachedSavedMessages()) }
    // loading only matters while the list is empty: it chooses between the spinner and the "no
    // saved messages" text.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val removingKey = remember { mutableStateOf("") }
    val draft = remember { mutableStateOf("") }
    val uploading = remember { mutableStateOf(false) }
    val refreshKey = remember { mutableIntStateOf(0) }

    // The effect runs when the screen opens and again on each new refreshKey value.
    LaunchedEffect(refreshKey.intValue) {
        try {
            val response = ApiClient.api.savedChatMessages()
            // An ok=false answer keeps whatever list is on screen and only sets the error.
            if (response.ok) {
                messages.value = response.mensajes
                // Only a successful list replaces the offline copy.
                ApiClient.cacheSavedMessages(response.mensajes)
                error.value = ""
            } else {
                error.value = response.error ?: "No se pudieron cargar los mensajes guardados."
            }
        } catch (e: Exception) {
            error.value = e.message ?: "Error de conexión."
        } finally {
            // loading is cleared on success, on refusal and on exception alike, so the spinner
            // cannot stay up.
            loading.value = false
        }
    }

    NativeScreenScaffold(title = "Mensajes guardados", onBack = onBack) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                label = { Text("Nota personal") },
                modifier = Modifier.weight(1f)
            )
            Button(
                enabled = !uploading.value,
                onClick = { scope.launchSafely { SaveNoteAction(draft.value, uploading, error, draft, refreshKey).invoke() } }
            ) { Text("Guardar") }
        }
        // The error shows above the list even when cached items are still displayed.
        if (error.value.isNotBlank()) Text(error.value, color = Red, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
        val items = messages.value
        when {
            // The spinner appears only when nothing is cached and the first fetch has not
            // finished.
            items.isEmpty() && loading.value -> NativeLoadingPlaceholderContent()
            items.isEmpty() -> Text("No tienes mensajes guardados.", color = tokens.textMuted, fontSize = 14.sp, modifier = Modifier.padding(vertical = 16.dp))
            else -> LazyColumn(Modifier.fillMaxWidth()) {
                // Keys come from savedMessageKey, which joins clase, id, origen_tipo and
                // mensaje_id, so a row keeps its identity across reloads. For example, clase
                // "personal" with id 7 gives a key beginning "personal:7:".
                items(
                    count = items.size,
                    key = SavedMessageKey(::savedMessageKey, items),
                    contentType = SavedMessageContentType({ it.clase }, items)
                ) { index ->
                    val item = items[index]
                    // Personal notes are labelled as such. Items from a group read "autor_nombre
                    // en grupo_nombre", and any other item shows the author's name alone.
                    val where = when {
                        item.clase == "personal" -> "Nota personal"
                        item.origen_tipo == "grupo" -> "${item.autor_nombre} en ${item.grupo_nombre}"
                        else -> item.autor_nombre
                    }
                    Row(Modifier.fillMaxWidth().clickable(onClick = OpenConversationClick(item, onOpenConversation)), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f).padding(vertical = 10.dp)) {
                            // When the text is blank, the row falls back to the file's name and
                            // then to its stored path.
                            Text(
                                item.contenido.ifBlank { item.nombre_archivo.ifBlank { item.archivo } },
                                color = tokens.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 3, overflow = TextOverflow.Ellipsis
                            )
                            Text("$where · ${item.fecha_guardado}", color = tokens.textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // Only the row being removed has its button disabled; every other row can
                        // still be removed.
                        TextButton(
                            enabled = removingKey.value != savedMessageKey(item),
                            onClick = RemoveSavedMessageClick(item, scope, removingKey, messages, error)
                        ) { Text("Quitar", color = Red) }
                    }
                    HorizontalDivider(color = tokens.hairlineBorder)
                }
            }
        }
    }
}
