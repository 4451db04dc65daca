/*
 * A profile page in its plain form: name, @user, state and bio, the post, follower and following
 * counts, buttons to the other sections, the theme switches and (on the own profile) editing and
 * logging out, then the user's posts from api/v1/feed.php?user_id=; a tapped post opens in the
 * viewer. It reloads when refreshPulse changes.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.UserDto
import app.sinfiltro.nativeapp.ui.theme.LocalSinFiltroTokens

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ProfileNativeScreen(
    user: UserDto,
    refreshPulse: Long,
    isDarkMode: Boolean,
    isGhostMode: Boolean,
    isOwnProfile: Boolean = true,
    onThemeToggle: () -> Unit,
    onDarkModeToggle: () -> Unit,
    onRefreshProfile: () -> Unit,
    onEditProfile: () -> Unit,
    onOpenEditProfile: () -> Unit = {},
    onWebNavigate: () -> Unit,
    onChatNavigate: () -> Unit,
    onBoomerangsNavigate: () -> Unit,
    onOpenHomeSearch: () -> Unit,
    onOpenDestacadosHome: () -> Unit,
    onOpenPublicarSearch: () -> Unit,
    onOpenPublicWallet: () -> Unit,
    onLogout: () -> Unit,
    onBack: () -> Unit,
    onOpenPost: (PostDto) -> Unit,
) {
    val tokens = LocalSinFiltroTokens.current
    NativeScreenScaffold(title = user.nombre.ifBlank { user.usuario }, onBack = onBack) {
        NativeRemoteList(
            key = user.id to refreshPulse,
            empty = "Todavía no hay publicaciones.",
            load = {
                val feed = ApiClient.api.profileFeed(user.id)
                if (!feed.ok) error(feed.message ?: "No se pudieron cargar las publicaciones.")
                feed.posts
            },
            header = {
                item {
                    Text("@${user.usuario}", color = tokens.textMuted, fontSize = 14.sp)
                    if (user.estado.isNotBlank()) Text(user.estado, color = tokens.textSecondary, fontSize = 14.sp)
                    if (user.bio.isNotBlank()) Text(user.bio, color = tokens.textPrimary, fontSize = 15.sp, modifier = Modifier.padding(vertical = 6.dp))
                    Text(
                        "${user.posts_count} publicaciones · ${user.followers_count} seguidores · ${user.following_count} siguiendo",
                        color = tokens.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                    )
                    FlowRow(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (isOwnProfile) AssistChip(onClick = onEditProfile, label = { Text("Editar perfil") })
                        AssistChip(onClick = onOpenDestacadosHome, label = { Text("Inicio") })
                        AssistChip(onClick = onWebNavigate, label = { Text("Chats") })
                        AssistChip(onClick = onChatNavigate, label = { Text("Grupos") })
                        AssistChip(onClick = onBoomerangsNavigate, label = { Text("Bumeranes") })
                        AssistChip(onClick = onOpenHomeSearch, label = { Text("Buscar") })
                        if (isOwnProfile) AssistChip(onClick = onOpenPublicarSearch, label = { Text("Publicar") })
                        if (isOwnProfile) AssistChip(onClick = onOpenPublicWallet, label = { Text("Billetera") })
                        AssistChip(onClick = onDarkModeToggle, label = { Text(if (isDarkMode) "Modo claro" else "Modo oscuro") })
                        if (isOwnProfile) AssistChip(onClick = onThemeToggle, label = { Text(if (isGhostMode) "Salir del modo fantasma" else "Modo fantasma") })
                        AssistChip(onClick = onRefreshProfile, label = { Text("Actualizar") })
                        if (isOwnProfile) AssistChip(onClick = onLogout, label = { Text("Cerrar sesión") })
                    }
                }
            },
        ) { post -> NativeListRow(post.descripcion.ifBlank { post.tipo }, post.fecha, "♥ ${post.likes}") { onOpenPost(post) } }
    }
}
