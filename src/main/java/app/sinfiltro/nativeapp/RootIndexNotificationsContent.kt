/*
 * Renders the user's notifications as a scrollable panel of tappable rows, tinted red while
 * unread. A tap closes the panel through the shared showNativeNotifications flag and launches
 * markNotificationAsRead on scope. It then routes by notification type, either to onOpen with
 * a route string or to onOpenProfile with a user id. Rows come straight from user, so the panel
 * shows whatever notifications that object holds when Content composes.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.ProfileNotificationDto
import app.sinfiltro.nativeapp.data.UserDto
import kotlinx.coroutines.CoroutineScope

/**
 * The class keeps no mutable state of its own; the only value it changes is the caller-owned
 * showNativeNotifications flag.
 */
internal class RootIndexNotificationsContent(
    private val user: UserDto,
    private val scope: CoroutineScope,
    private val onOpen: (String) -> Unit,
    private val onOpenProfile: (Int) -> Unit,
    private val showNativeNotifications: MutableState<Boolean>
) {
    @Composable
    fun Content() {
                // The 420 dp cap together with verticalScroll stops a long list from growing the
                // panel; past that height the rows scroll instead.
                Column(
                    Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // An empty list shows a single muted message instead of rows.
                    if (user.notifications.isEmpty()) {
                        Text("No tienes notificaciones por el momento.", color = Muted)
                    } else {
                        user.notifications.forEach { notification ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (!notification.leida) Red.copy(alpha = 0.09f) else Color.Transparent)
                                    .clickable {
                                        // The flag is cleared before the side effect and
                                        // navigation, so the panel closes on every tap, even when
                                        // no route applies.
                                        showNativeNotifications.value = false
                                        // Marking it read is launched without being awaited, so
                                        // the navigation below runs at once.
                                        scope.launchSafely { markNotificationAsRead(notification) }
                                        // Unlisted types and ids of zero or less navigate nowhere.
                                        // For example, a "like" with referencia_id 15 opens
                                        // index.php?publicacion=15, and a "mensaje" from user 8
                                        // opens native-chat-thread-8.
                                        when (notification.tipo) {
                                            "comentario", "publicacion", "like" -> if (notification.referencia_id > 0) onOpen("index.php?publicacion=${notification.referencia_id}")
                                            "llamada", "mensaje" -> if (notification.usuario_origen_id > 0) onOpen("native-chat-thread-${notification.usuario_origen_id}")
                                            "seguidor" -> if (notification.usuario_origen_id > 0) onOpenProfile(notification.usuario_origen_id)
                                        }
                                    }
                                    .padding(10.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // The 7 dp dot is nudged down 5 dp to sit beside the first text
                                // line, and its colour repeats the unread state.
                                Box(
                                    Modifier
                                        .padding(top = 5.dp)
                                        .size(7.dp)
                                        .clip(CircleShape)
                                        .background(if (!notification.leida) Red else Muted)
                                )
                                // weight(1f) gives the text column the width left after the dot,
                                // so long messages wrap instead of overflowing the row.
                                Column(Modifier.weight(1f).padding(start = 9.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    // A blank sender name falls back to "Sin/Filtro".
                                    Text(notification.origen_nombre.ifBlank { "Sin/Filtro" }, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                                    Text(notification.mensaje, fontSize = 12.sp)
                                    Text(notification.fecha, color = Muted, fontSize = 10.sp)
                                }
                            }
                        }
                    }
                }
    }
}
