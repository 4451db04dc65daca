/*
 * The options panel of one group in the groups list: mark it read, delete it (the server lets only
 * its creator) and, for a member, leave it. For the group's creator it also lists the pending join
 * requests (LoadGroupRequests) with accept and reject on each and an accept-all button. The three
 * group actions share groupActionBusy and groupActionError with the list; each closes the panel
 * and reloads the list once the server agrees, and a refusal shows above the actions.
 */
package app.sinfiltro.nativeapp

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
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.NativeGroupItemDto
import app.sinfiltro.nativeapp.data.NativeGroupRequestItemDto
import app.sinfiltro.nativeapp.ui.theme.LocalSinFiltroTokens
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun NativeGroupOptionsContent(
    selected: NativeGroupItemDto,
    currentUserId: Int,
    scope: CoroutineScope,
    groupActionBusy: MutableState<Boolean>,
    groupActionError: MutableState<String>,
    selectedGroupAction: MutableState<NativeGroupItemDto?>,
    query: MutableState<String>,
    groupLoadGeneration: MutableIntState,
    groupCachePrefs: SharedPreferences,
    groups: MutableState<List<NativeGroupItemDto>>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
) {
    val fg = LocalSinFiltroTokens.current.textPrimary
    val idle = !groupActionBusy.value
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(cleanNativeDisplayName(selected.nombre), color = fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text("Opciones del grupo", color = fg.copy(alpha = 0.55f), fontSize = 12.sp)
            }
            IconButton(enabled = idle, onClick = { selectedGroupAction.value = null }, modifier = Modifier.size(34.dp)) { Icon(Icons.Filled.Close, "Cerrar", tint = fg) }
        }
        if (groupActionError.value.isNotBlank()) {
            Text(groupActionError.value, color = NativeChatRed, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(NativeChatRed.copy(alpha = 0.08f)).padding(10.dp))
        }
        HorizontalDivider(color = fg.copy(alpha = 0.09f))
        GroupOptionRow(Icons.Filled.DoneAll, "Marcar como leído", fg, idle) {
            scope.launchSafely { markGroupAsRead(selected, groupActionBusy, groupActionError, selectedGroupAction, scope, query, groupLoadGeneration, groupCachePrefs, groups, loading, error) }
        }
        if (selected.is_member) GroupOptionRow(Icons.AutoMirrored.Filled.ExitToApp, "Salir del grupo", fg, idle) {
            scope.launchSafely { leaveGroup(selected, groupActionBusy, groupActionError, selectedGroupAction, scope, query, groupLoadGeneration, groupCachePrefs, groups, loading, error) }
        }
        GroupOptionRow(Icons.Filled.Delete, "Eliminar grupo", NativeChatRed, idle) {
            scope.launchSafely { deleteGroup(selected, groupActionBusy, groupActionError, selectedGroupAction, scope, query, groupLoadGeneration, groupCachePrefs, groups, loading, error) }
        }
        if (selected.creator_id == currentUserId) GroupJoinRequests(selected.id, scope, fg, groupActionError)
    }
}

@Composable
private fun GroupOptionRow(icon: ImageVector, label: String, color: Color, enabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp)).background(color.copy(alpha = 0.07f)).clickable(enabled = enabled, onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, tint = color, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text(label, color = color, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/** The creator's list of pending join requests; answering one removes it from the list. */
@Composable
private fun GroupJoinRequests(groupId: Int, scope: CoroutineScope, fg: Color, error: MutableState<String>) {
    val pendingGroupRequests = remember(groupId) { mutableStateOf<List<NativeGroupRequestItemDto>>(emptyList()) }
    val groupRequestsLoading = remember { mutableStateOf(false) }
    val groupRequestBusyId = remember { mutableIntStateOf(0) }
    val groupRequestsBulkBusy = remember { mutableStateOf(false) }
    LaunchedEffect(groupId) { loadGroupRequests(groupId, groupRequestsLoading, pendingGroupRequests, error) }
    val idle = groupRequestBusyId.intValue == 0 && !groupRequestsBulkBusy.value
    HorizontalDivider(color = fg.copy(alpha = 0.09f))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Solicitudes de acceso (${pendingGroupRequests.value.size})", color = fg, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        if (groupRequestsLoading.value) CircularProgressIndicator(Modifier.size(17.dp), strokeWidth = 2.dp, color = NativeChatRed)
        else if (pendingGroupRequests.value.isNotEmpty()) TextButton(enabled = idle, onClick = {
            scope.launchSafely { AcceptAllGroupRequestsAction(groupId, groupRequestsBulkBusy, pendingGroupRequests, error).run() }
        }) { Text("Aceptar todas") }
    }
    pendingGroupRequests.value.forEach { request ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(cleanNativeDisplayName(request.nombre), color = fg, fontSize = 14.sp)
                Text("@${request.usuario}", color = fg.copy(alpha = 0.55f), fontSize = 12.sp)
            }
            TextButton(enabled = idle, onClick = AcceptGroupRequestHandler(scope, request, groupId, groupRequestBusyId, pendingGroupRequests, error)) { Text("Aceptar") }
            TextButton(enabled = idle, onClick = RejectGroupRequestLauncher(scope, request, groupId, groupRequestBusyId, pendingGroupRequests, error)::invoke) { Text("Rechazar", color = NativeChatRed) }
        }
    }
}
