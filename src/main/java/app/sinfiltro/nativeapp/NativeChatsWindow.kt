/*
 * The private chats list in its plain form: shortcuts to saved messages, groups and boomerangs,
 * then each conversation of api/v1/chats.php (name, last message, unread count); a tapped chat
 * opens its conversation. It reloads when refreshPulse changes.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.UserDto

@Composable
internal fun NativeChatsWindow(
    currentUser: UserDto?,
    refreshPulse: Long,
    isDarkMode: Boolean,
    onToggleDarkMode: () -> Unit,
    onOpenHomeSearch: () -> Unit,
    onOpenPublicarSearch: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenProfile: () -> Unit,
    onBack: () -> Unit,
    onChatNavigate: () -> Unit,
    onGroupsNavigate: () -> Unit,
    onBoomerangsNavigate: () -> Unit,
    onOpenConversation: (Int) -> Unit,
    onOpenSavedMessages: () -> Unit,
    onOpenPanel: () -> Unit,
) {
    NativeScreenScaffold(title = "Chats", onBack = onBack) {
        Row(Modifier.padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AssistChip(onClick = onOpenSavedMessages, label = { Text("Guardados") })
            AssistChip(onClick = onGroupsNavigate, label = { Text("Grupos") })
            AssistChip(onClick = onBoomerangsNavigate, label = { Text("Bumeranes") })
        }
        NativeRemoteList(
            key = refreshPulse,
            empty = "Aún no tienes conversaciones.",
            load = {
                val response = ApiClient.api.nativeChats()
                if (!response.ok) error(response.message ?: "No se pudieron cargar los chats.")
                response.chats
            },
        ) { chat ->
            NativeListRow(
                cleanNativeDisplayName(chat.nombre.ifBlank { chat.usuario }),
                chat.preview,
                if (chat.unread > 0) "${chat.unread}" else ""
            ) { onOpenConversation(chat.id) }
        }
    }
}
