/*
 * A conversation in its plain form, private (userId is the other user) or group (userId is the
 * group): its messages from chat.php or chatgrupales/grupo_mensajes.php, the signed-in user's on
 * the right, and a text box whose text goes to chat/enviar.php or chatgrupales/grupo_enviar.php;
 * after a send the messages load again. A sender's name opens their profile; in a group the bar
 * leads to the group's profile.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.ui.theme.LocalSinFiltroTokens

@Composable
internal fun NativeConversationScreen(
    userId: Int,
    isGroup: Boolean,
    currentUserId: Int,
    isDarkMode: Boolean,
    onBack: () -> Unit,
    onOpenUser: (Int) -> Unit,
    onOpenPrivateChat: (Int) -> Unit,
    onOpenWebRoute: (String) -> Unit,
) {
    val tokens = LocalSinFiltroTokens.current
    val scope = rememberCoroutineScope()
    var reloads by remember { mutableIntStateOf(0) }
    var draft by rememberSaveable(userId, isGroup) { mutableStateOf("") }
    var sendError by remember { mutableStateOf("") }
    NativeScreenScaffold(title = if (isGroup) "Chat del grupo" else "Conversación", onBack = onBack) {
        if (isGroup) AssistChip(onClick = { onOpenWebRoute("native-group-profile-chat-$userId") }, label = { Text("Perfil del grupo") })
        NativeRemoteList(
            key = reloads,
            empty = "Aún no hay mensajes.",
            modifier = Modifier.weight(1f),
            load = {
                val response = if (isGroup) ApiClient.api.groupMessages(userId) else ApiClient.api.privateMessages(userId)
                if (!response.ok && !response.success) error(response.error ?: response.message ?: "No se pudieron cargar los mensajes.")
                response.mensajes
            },
        ) { message ->
            val mine = message.emisor_id == currentUserId
            Box(Modifier.fillMaxWidth().padding(vertical = 3.dp), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
                Column(
                    Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(tokens.cardRadius))
                        .background(if (mine) tokens.bubbleOutgoing else tokens.bubbleIncoming).padding(10.dp)
                ) {
                    if (!mine) Text(
                        cleanNativeDisplayName(message.nombre),
                        color = tokens.textMuted, fontSize = 12.sp,
                        modifier = Modifier.clickable { onOpenUser(message.emisor_id) }
                    )
                    val textColor = if (mine) tokens.bubbleTextOutgoing else tokens.bubbleTextIncoming
                    Text(message.mensaje, color = textColor, fontSize = 15.sp)
                    Text(message.fecha, color = textColor.copy(alpha = 0.7f), fontSize = 10.sp)
                }
            }
        }
        if (sendError.isNotBlank()) Text(sendError, color = Red, fontSize = 13.sp)
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(draft, { draft = it }, placeholder = { Text("Escribe un mensaje") }, modifier = Modifier.weight(1f))
            Button(enabled = draft.isNotBlank(), onClick = {
                val text = draft
                scope.launchSafely {
                    sendError = try {
                        val sent = if (isGroup) ApiClient.api.sendGroupMessage(userId, text) else ApiClient.api.sendPrivateMessage(userId, text)
                        if (sent.ok) "" else sent.error ?: sent.message ?: "No se pudo enviar el mensaje."
                    } catch (e: Exception) {
                        e.message ?: "No se pudo conectar con Sin/Filtro."
                    }
                    if (sendError.isEmpty()) {
                        draft = ""
                        reloads++
                    }
                }
            }) { Text("Enviar") }
        }
    }
}
