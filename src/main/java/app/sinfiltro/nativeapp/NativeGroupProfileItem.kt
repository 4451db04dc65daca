/*
 * Draws the header of a group profile as one lazy-list item: a round avatar that rises above the
 * item's top edge, the group name with badges, the member count, an optional description and a row
 * of four equal actions. The class holds the group data, theme colours, callbacks and two pieces
 * of caller-owned state, and its invoke extension emits the UI. Tapping the bell flips the shared
 * notifications flag in place, and search sets the shared tab index to 0. Chat and settings hand
 * groupId to the caller's callbacks.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.NativeGroupItemDto
import coil.compose.AsyncImage

/**
 * groupId is passed in apart from dto, and it alone is what both navigation callbacks receive.
 */
internal class NativeGroupProfileItem(
    private val dto: NativeGroupItemDto,
    private val sub: Color,
    private val fg: Color,
    private val darkMode: Boolean,
    private val card: Color,
    private val onOpenChat: (Int) -> Unit,
    private val groupId: Int,
    private val onOpenSettings: (Int) -> Unit,
    private val notifications: MutableState<Boolean>,
    private val tab: MutableIntState,
) {
    /**
     * As an operator extension on LazyItemScope it can only be called from inside a lazy item
     * scope. Because it reads notifications.value and tab, changes made by the caller or by the
     * buttons cause it to recompose.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp)
                    .padding(bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // The 75dp box reserves room for the avatar's lower part: a 116dp circle shifted
                // up 58dp (half its size) ends 58dp into the box, leaving 17dp above the name row.
                Box(Modifier.fillMaxWidth().height(75.dp), contentAlignment = Alignment.TopCenter) {
                    // Modifier order matters: the shadow and background circle are drawn first,
                    // the 5dp padding leaves them showing as a ring, and the clip after the
                    // padding crops the content to the inner 106dp circle.
                    Box(
                        Modifier
                            .align(Alignment.TopCenter)
                            .offset(y = (-58).dp)
                            .size(116.dp)
                            .aspectRatio(1f)
                            .shadow(5.dp, CircleShape, clip = false)
                            .background(if (darkMode) Color(0xFF222222) else Color.White, CircleShape)
                            .padding(5.dp)
                            .clip(CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A null or blank avatar_url falls through to the initial-letter
                        // placeholder.
                        if (!dto.avatar_url.isNullOrBlank()) {
                            // The query string is cut off before the extension check, so
                            // "a.sin?v=2" still counts as .sin, but the full URL, query included,
                            // is what gets loaded.
                            if (dto.avatar_url!!.substringBefore('?').endsWith(".sin", ignoreCase = true)) {
                                SinfNativeImage(
                                    url = dto.avatar_url!!,
                                    contentDescription = "avatar",
                                    modifier = Modifier.fillMaxSize().aspectRatio(1f).clip(CircleShape),
                                    contentScale = ContentScale.Crop,
                                )
                            } else {
                                // Every other URL is resolved through fullUrl and loaded with the
                                // authenticated loader.
                                AsyncImage(
                                    model = fullUrl(dto.avatar_url),
                                    contentDescription = "Foto del grupo",
                                    imageLoader = rememberAuthenticatedImageLoader(),
                                    modifier = Modifier.fillMaxSize().aspectRatio(1f).clip(CircleShape),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                        } else {
                            Box(
                                Modifier.fillMaxSize().clip(CircleShape).background(if (darkMode) Color(0xFF383838) else Color(0xFFE5E5E5)),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Shows the first character of nombre in upper case. An empty
                                // nombre yields empty text.
                                Text(dto.nombre.take(1).uppercase(), color = fg, fontSize = 38.sp, fontWeight = FontWeight.ExtraBold)
                            }
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // Long names wrap to at most two lines and then end in an ellipsis.
                    Text(dto.nombre, color = fg, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 28.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // When both badges apply, they follow the name in a fixed order: verified
                    // first, then the lock.
                    if (dto.verified) {
                        Spacer(Modifier.width(7.dp))
                        Icon(Icons.Default.Verified, "Grupo verificado", Modifier.size(19.dp), tint = Color(0xFF1877F2))
                    }
                    if (dto.isPrivate) {
                        Spacer(Modifier.width(6.dp))
                        Icon(Icons.Default.Lock, "Grupo privado", Modifier.size(17.dp), tint = sub)
                    }
                }
                // The singular appears only for exactly 1, so 0 reads "0 miembros".
                Text("${dto.members} ${if (dto.members == 1) "miembro" else "miembros"}", color = sub, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 7.dp))
                // A blank description is left out entirely, and so is its 14dp top padding.
                if (dto.descripcion.isNotBlank()) {
                    Text(dto.descripcion, color = fg, fontSize = 15.sp, lineHeight = 22.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 14.dp))
                }
                // Each action has weight 1f, so the four share the row width equally after the
                // three 8dp gaps.
                Row(Modifier.fillMaxWidth().padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    GroupProfileAction(Icons.Default.Chat, "Mensaje", Modifier.weight(1f), fg, card) { onOpenChat(groupId) }
                    // The label names what a tap will do: while notifications is true it reads
                    // "Silenciar". The tap only flips the shared MutableState, and no callback is
                    // invoked.
                    GroupProfileAction(Icons.Default.Notifications, if (notifications.value) "Silenciar" else "Activar", Modifier.weight(1f), fg, card) { notifications.value = !notifications.value }
                    // Writes 0 into the caller's tab state, and whatever observes that state
                    // reacts to it.
                    GroupProfileAction(Icons.Default.Search, "Buscar", Modifier.weight(1f), fg, card) { tab.intValue = 0 }
                    GroupProfileAction(Icons.Default.Settings, "Ajustes", Modifier.weight(1f), fg, card) { onOpenSettings(groupId) }
                }
            }

    }
}
