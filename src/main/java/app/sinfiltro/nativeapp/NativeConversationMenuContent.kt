/*
 * Builds the conversation header's dropdown menu, with one set of entries for group chats and
 * another for private chats. All of the screen's state comes in through the constructor as shared
 * MutableState holders, and each entry's click handler only writes to them. A write either raises
 * a dialog flag, switches a mode, or records an action string in menuAction for code elsewhere to
 * react to. Every handler also sets headerMenuExpanded to false, so any choice closes the menu.
 * The only side effect beyond these holders is saving the private-chat mute setting to
 * SharedPreferences.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Contents of the conversation header dropdown menu.
internal class NativeConversationMenuContent(
    private val isGroup: Boolean,
    private val darkMode: Boolean,
    private val headerMenuExpanded: MutableState<Boolean>,
    private val openGroupProfile: () -> Unit,
    private val showGroupReportDialog: MutableState<Boolean>,
    private val watchPartyDialog: MutableState<Boolean>,
    private val chatMode: MutableState<String>,
    private val muteNotifications: MutableState<Boolean>,
    private val backgroundPrefs: android.content.SharedPreferences,
    private val conversationId: Int,
    private val backgroundDialog: MutableState<Boolean>,
    private val showThemePickerDialog: MutableState<Boolean>,
    private val emptyGroupConfirm: MutableState<Boolean>,
    private val showHtmlCreatorDialog: MutableState<Boolean>,
    private val leaveGroupConfirm: MutableState<Boolean>,
    private val confidencialActivo: MutableState<Boolean>,
    private val showConfidentialDialog: MutableState<Boolean>,
    private val onceMedia: MutableState<Boolean>,
    private val eliminationMode: MutableState<String>,
    private val menuAction: MutableState<String>,
    private val blockStateLoaded: MutableState<Boolean>,
    private val blockCsrf: MutableState<String>,
) {

    /**
     * The branch is chosen from isGroup on every recomposition. Labels that read chatMode,
     * confidencialActivo, onceMedia, eliminationMode or muteNotifications therefore refresh
     * whenever those holders change.
     */
    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        if (isGroup) {
                // Some handlers close the menu before raising the dialog flag and others close it
                // after. Both writes happen inside one click callback, so the next recomposition
                // sees them together and the order makes no difference.
                NativeChatMenuItem(Icons.Filled.Info, "Info del grupo", darkMode = darkMode) {
                    headerMenuExpanded.value = false; openGroupProfile()
                }
                NativeChatMenuItem(Icons.Filled.Image, "Cambiar fondo", darkMode = darkMode) {
                    backgroundDialog.value = true; headerMenuExpanded.value = false
                }
                NativeChatMenuItem(Icons.Filled.SportsEsports, "Temas de fondo", darkMode = darkMode) {
                    showThemePickerDialog.value = true; headerMenuExpanded.value = false
                }
                // This divider style repeats in both branches: white at 8% alpha in dark mode and
                // a fixed light grey otherwise.
                HorizontalDivider(color = if (darkMode) Color.White.copy(alpha = 0.08f) else Color(0xFFECECEC))
                NativeChatMenuItem(Icons.Filled.Delete, "Vaciar chat", true, darkMode) {
                    emptyGroupConfirm.value = true; headerMenuExpanded.value = false
                }
                NativeChatMenuItem(Icons.Filled.Code, "Crear HTML + CSS", darkMode = darkMode) {
                    showHtmlCreatorDialog.value = true; headerMenuExpanded.value = false
                }
                NativeChatMenuItem(Icons.Filled.Flag, "Denunciar grupo", darkMode = darkMode) {
                    headerMenuExpanded.value = false; showGroupReportDialog.value = true
                }
                NativeChatMenuItem(Icons.Filled.Logout, "Abandonar grupo", true, darkMode) {
                    leaveGroupConfirm.value = true; headerMenuExpanded.value = false
                }
            } else {
                // Private chats get a separate menu that has no group profile, report or leave
                // entries.
                NativeChatMenuItem(Icons.Filled.VideoLibrary, "Ver película · Watch Party", darkMode = darkMode) {
                    headerMenuExpanded.value = false; watchPartyDialog.value = true
                }
                HorizontalDivider(color = if (darkMode) Color.White.copy(alpha = 0.08f) else Color(0xFFECECEC))
                // A small bold caption labels the chat-mode entries below it. It is only text, not
                // a clickable item.
                Text("Modo del chat", modifier = Modifier.padding(start = 14.dp, top = 8.dp, bottom = 2.dp), color = if (darkMode) Color(0xFF94A3B8) else Color(0xFF777777), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                // Each mode entry compares chatMode to an exact lowercase string and writes that
                // same string when clicked. For example, with chatMode "complice" only the second
                // entry reads "Cómplice (activo)". A value matching none of the three strings
                // marks no entry as active.
                NativeChatMenuItem(Icons.Filled.ChatBubbleOutline, if (chatMode.value == "normal") "Normal (activo)" else "Normal", darkMode = darkMode) {
                    chatMode.value = "normal"; headerMenuExpanded.value = false
                }
                NativeChatMenuItem(Icons.Filled.Visibility, if (chatMode.value == "complice") "Cómplice (activo)" else "Cómplice", darkMode = darkMode) {
                    chatMode.value = "complice"; headerMenuExpanded.value = false
                }
                NativeChatMenuItem(Icons.Filled.Lock, if (chatMode.value == "secreto") "Secreto (activo)" else "Secreto", darkMode = darkMode) {
                    chatMode.value = "secreto"; headerMenuExpanded.value = false
                }
                // The label reflects confidencialActivo, but clicking only opens the confidential
                // dialog and leaves the flag unchanged.
                NativeChatMenuItem(Icons.Filled.VisibilityOff, if (confidencialActivo.value) "Confidencial (activo)" else "Confidencial", darkMode = darkMode) {
                    showConfidentialDialog.value = true; headerMenuExpanded.value = false
                }
                // This entry flips onceMedia in place, so the same item both turns the setting on
                // and off. Here the value is held only in the shared state and is not written to
                // preferences.
                NativeChatMenuItem(Icons.Filled.Visibility, if (onceMedia.value) "Desactivar ver una vez" else "Medios: ver una vez", darkMode = darkMode) {
                    onceMedia.value = !onceMedia.value; headerMenuExpanded.value = false
                }
                NativeChatMenuItem(Icons.Filled.PhotoCamera, "Tomar foto", darkMode = darkMode) {
                    menuAction.value = "Tomar foto"; headerMenuExpanded.value = false
                }
                HorizontalDivider(color = if (darkMode) Color.White.copy(alpha = 0.08f) else Color(0xFFECECEC))
                // The caption shows the current elimination mode with underscores turned into
                // spaces. For example, "sin_democracia" is displayed as "Eliminación (sin
                // democracia)".
                Text("Eliminación (${eliminationMode.value.replace('_', ' ')})", modifier = Modifier.padding(start = 14.dp, top = 5.dp, bottom = 2.dp), color = if (darkMode) Color(0xFF94A3B8) else Color(0xFF777777), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                // None of the elimination entries change eliminationMode directly. Each one only
                // stores a descriptive action string in menuAction for the screen's handler to act
                // on.
                NativeChatMenuItem(Icons.Filled.PersonOutline, "Normal", darkMode = darkMode) {
                    menuAction.value = "Eliminación Normal"; headerMenuExpanded.value = false
                }
                NativeChatMenuItem(Icons.Filled.Groups, "Democracia", darkMode = darkMode) {
                    menuAction.value = "Eliminación Democracia"; headerMenuExpanded.value = false
                }
                NativeChatMenuItem(Icons.Filled.FlashOn, "Sin democracia", darkMode = darkMode) {
                    menuAction.value = "Eliminación Sin democracia"; headerMenuExpanded.value = false
                }
                HorizontalDivider(color = if (darkMode) Color.White.copy(alpha = 0.08f) else Color(0xFFECECEC))
                // The icon and label show the action the click will perform, so a muted chat
                // offers "Activar notificaciones".
                NativeChatMenuItem(
                    if (muteNotifications.value) Icons.Filled.NotificationsOff else Icons.Filled.NotificationsNone,
                    if (muteNotifications.value) "Activar notificaciones" else "Silenciar notificaciones",
                    darkMode = darkMode
                ) {
                    // The flag is flipped before it is saved, so the stored value is the new
                    // state.
                    muteNotifications.value = !muteNotifications.value
                    // The key is built per conversation: conversationId 42 gives
                    // "mute_private_42". Because apply() is used, the write is queued
                    // asynchronously and not committed immediately.
                    backgroundPrefs.edit().putBoolean("mute_private_" + conversationId, muteNotifications.value).apply()
                    headerMenuExpanded.value = false
                }
                NativeChatMenuItem(Icons.Filled.Image, "Fondo del chat", darkMode = darkMode) {
                    backgroundDialog.value = true; headerMenuExpanded.value = false
                }
                NativeChatMenuItem(Icons.Filled.Block, "Bloquear usuario", true, darkMode) {
                    // blockStateLoaded and blockCsrf are reset before menuAction is set. This way
                    // the code reacting to "Bloquear usuario" starts from an unloaded state with
                    // no token left over from an earlier block attempt.
                    blockStateLoaded.value = false; blockCsrf.value = ""; headerMenuExpanded.value = false; menuAction.value = "Bloquear usuario"
                }
                // Like blocking, this destructive action only records its label in menuAction. Any
                // confirmation or request happens wherever menuAction is observed.
                NativeChatMenuItem(Icons.Filled.Delete, "Eliminar chat para ambos", true, darkMode) {
                    menuAction.value = "Eliminar chat para ambos"; headerMenuExpanded.value = false
                }
        }
    }
}
