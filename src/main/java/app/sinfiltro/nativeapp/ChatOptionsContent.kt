/*
 * Builds the options panel for one selected chat, with actions to pin or unpin it, mark it read
 * and delete it. Each action row hands the shared Compose state to a private helper, which updates
 * that state, may call SinFiltroRemoteClient, then sets selectedChatAction to null to close the
 * panel and calls loadNativeChats with the same query, generation counter, cache prefs and list,
 * loading and error states. The mark-read and delete actions share actionBusy and actionError.
 * While a request runs, busy disables every row and the close button, and a failure message
 * appears above the divider. Pinning is stored only in SharedPreferences and involves no request.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.NativeChatItemDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Toggles the pin state of the chat, persists it and reloads the list.
private fun togglePinAndReload(
    selected: NativeChatItemDto,
    pinPrefs: SharedPreferences,
    pinnedChatIds: MutableState<Set<String>>,
    selectedChatAction: MutableState<NativeChatItemDto?>,
    scope: CoroutineScope,
    query: MutableState<String>,
    chatLoadGeneration: MutableIntState,
    chatCachePrefs: SharedPreferences,
    chats: MutableState<List<NativeChatItemDto>>,
    loading: MutableState<Boolean>,
    error: MutableState<String>
) {
    // Pinned chats are kept as the string form of the chat id, and the membership check in
    // ChatOptionsContent uses the same conversion, so both sides must stay in step.
    val key = selected.id.toString()
    val next = pinnedChatIds.value.toMutableSet()
    // add returns false when the key is already present, so this one line toggles. With {"7"} and
    // id 7 the add fails and "7" is removed, leaving {}. With id 9 the result is {"7","9"}.
    if (!next.add(key)) next.remove(key)
    // A new read-only set is assigned instead of mutating the held one, so the MutableState sees a
    // changed value and the pin label recomposes.
    pinnedChatIds.value = next.toSet()
    // apply() writes in the background, and the in-memory state above is already updated, so the
    // UI does not wait for the disk.
    pinPrefs.edit().putStringSet("pinned_chats", next.toSet()).apply()
    // Clearing the selection closes the panel before the list reload starts.
    selectedChatAction.value = null
    loadNativeChats(scope, query, chatLoadGeneration, chatCachePrefs, chats, loading, error)
}

private fun markChatReadAction(
    scope: CoroutineScope,
    selected: NativeChatItemDto,
    actionBusy: MutableState<Boolean>,
    actionError: MutableState<String>,
    selectedChatAction: MutableState<NativeChatItemDto?>,
    query: MutableState<String>,
    chatLoadGeneration: MutableIntState,
    chatCachePrefs: SharedPreferences,
    chats: MutableState<List<NativeChatItemDto>>,
    loading: MutableState<Boolean>,
    error: MutableState<String>
) {
    // Busy and the previous error are reset inside the launched coroutine, so a second tap can get
    // through before the flag is set.
    scope.launchSafely {
        actionBusy.value = true
        actionError.value = ""
        try {
            // Unlike the delete path, this call is not wrapped in withContext, so it runs on the
            // dispatcher of the given scope.
            SinFiltroRemoteClient.markNativeChatRead(selected)
            // The panel closes and the list reloads only after the request returns without
            // throwing. On failure the panel stays open and shows the message.
            selectedChatAction.value = null
            loadNativeChats(scope, query, chatLoadGeneration, chatCachePrefs, chats, loading, error)
        } catch (err: Exception) {
            // A fallback text is used when the exception has no message, so the error box is never
            // left blank after a failure.
            actionError.value = err.message ?: "No pudimos marcar como leído"
        } finally {
            // finally clears busy on both success and failure, which re-enables every row and the
            // close button.
            actionBusy.value = false
        }
    }
}

private fun deleteChatAction(
    scope: CoroutineScope,
    context: Context,
    selected: NativeChatItemDto,
    actionBusy: MutableState<Boolean>,
    actionError: MutableState<String>,
    selectedChatAction: MutableState<NativeChatItemDto?>,
    query: MutableState<String>,
    chatLoadGeneration: MutableIntState,
    chatCachePrefs: SharedPreferences,
    chats: MutableState<List<NativeChatItemDto>>,
    loading: MutableState<Boolean>,
    error: MutableState<String>
) {
    scope.launchSafely {
        actionBusy.value = true
        actionError.value = ""
        try {
            // The three steps run in order on the IO dispatcher: the chat is marked read, deleted
            // on the server, then the avatar cached for the other user (selected.id) is cleared.
            // If an earlier step throws, the later ones are skipped and the catch shows the error.
            withContext(Dispatchers.IO) {
                SinFiltroRemoteClient.markNativeChatRead(selected)
                SinFiltroRemoteClient.deleteNativeChat(selected)
                NativeAvatarCache.clear(context, selected.id)
            }
            // Back on the caller's dispatcher after withContext, so the state change and reload
            // happen after all three IO steps have finished.
            selectedChatAction.value = null
            loadNativeChats(scope, query, chatLoadGeneration, chatCachePrefs, chats, loading, error)
        } catch (err: Exception) {
            actionError.value = err.message ?: "No pudimos eliminar el chat"
        } finally {
            actionBusy.value = false
        }
    }
}

/**
 * Draws a header with the chat name and a close button, an optional error box, then three tappable
 * rows. Each row is disabled while actionBusy is true, so only one mark-read or delete request can
 * be started from this panel at a time.
 */
@Composable
internal fun ChatOptionsContent(
    fg: Color,
    darkMode: Boolean,
    selected: NativeChatItemDto,
    pinPrefs: SharedPreferences,
    pinnedChatIds: MutableState<Set<String>>,
    context: Context,
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    actionError: MutableState<String>,
    selectedChatAction: MutableState<NativeChatItemDto?>,
    query: MutableState<String>,
    chatLoadGeneration: MutableIntState,
    chatCachePrefs: SharedPreferences,
    chats: MutableState<List<NativeChatItemDto>>,
    loading: MutableState<Boolean>,
    error: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    cleanNativeDisplayName(selected.nombre),
                    color = fg,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                Text("Opciones del chat", color = fg.copy(alpha = 0.55f), fontSize = 12.sp)
            }
            // The onClick check repeats enabled, so closing is ignored even if a click arrives
            // while a request is in flight.
            IconButton(enabled = !actionBusy.value, onClick = { if (!actionBusy.value) selectedChatAction.value = null }, modifier = Modifier.size(34.dp)) {
                Icon(Icons.Filled.Close, null, tint = fg)
            }
        }

        // The error box appears only for non-blank text. Every action clears actionError when it
        // starts, so an old failure disappears on retry.
        if (actionError.value.isNotBlank()) {
            Text(
                actionError.value,
                color = NativeChatRed,
                fontSize = 12.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(NativeChatRed.copy(alpha = 0.08f))
                    .padding(10.dp)
            )
        }

        HorizontalDivider(color = fg.copy(alpha = 0.09f))

        // Recomputed on each recomposition from pinnedChatIds, so the label flips as soon as the
        // toggle assigns the new set.
        val isPinned = pinnedChatIds.value.contains(selected.id.toString())
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(13.dp))
                .background(if (darkMode) Color.White.copy(alpha = 0.06f) else Color(0xFFF3F3F3))
                .clickable(enabled = !actionBusy.value) {
                    // Pinning never sets actionBusy itself, but it is still blocked while a
                    // mark-read or delete request runs.
                    togglePinAndReload(selected, pinPrefs, pinnedChatIds, selectedChatAction, scope, query, chatLoadGeneration, chatCachePrefs, chats, loading, error)
                }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.PushPin, null, tint = NativeChatRed, modifier = Modifier.size(19.dp))
            Spacer(Modifier.width(12.dp))
            Text(if (isPinned) "Desfijar chat" else "Fijar chat", color = fg, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(13.dp))
                .background(if (darkMode) Color.White.copy(alpha = 0.06f) else Color(0xFFF3F3F3))
                .clickable(enabled = !actionBusy.value) {
                    markChatReadAction(scope, selected, actionBusy, actionError, selectedChatAction, query, chatLoadGeneration, chatCachePrefs, chats, loading, error)
                }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.ChatBubbleOutline, null, tint = fg.copy(alpha = 0.8f), modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(12.dp))
            Text("Marcar leído", color = fg, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.weight(1f))
            // The spinner follows the shared busy flag, so it also shows on this row while a
            // delete is running.
            if (actionBusy.value) {
                CircularProgressIndicator(Modifier.size(17.dp), strokeWidth = 2.dp, color = NativeChatRed)
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(13.dp))
                .background(NativeChatRed.copy(alpha = if (darkMode) 0.14f else 0.08f))
                .clickable(enabled = !actionBusy.value) {
                    // context is used only by the delete path, to clear the avatar cache of the
                    // chat's other party.
                    deleteChatAction(scope, context, selected, actionBusy, actionError, selectedChatAction, query, chatLoadGeneration, chatCachePrefs, chats, loading, error)
                }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Delete, null, tint = NativeChatRed, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(12.dp))
            Text("Eliminar chat e historial", color = NativeChatRed, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
