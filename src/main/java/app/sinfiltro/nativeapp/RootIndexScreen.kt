/*
 * The home feed in its plain form: the shared top bar, shortcuts to chats, groups and boomerangs,
 * and the posts of api/v1/feed.php (author, text, date, likes and comments), with a spinner on the
 * first load and the load's error. A tapped author opens that profile. While a post is open
 * (openPost) it covers the screen in a plain viewer whose close button calls onCloseOpenPost.
 * The second form is the one the shell uses as the post viewer drawn over every page.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.UserDto
import app.sinfiltro.nativeapp.ui.theme.LocalSinFiltroTokens

@Composable
internal fun RootIndexScreen(
    user: UserDto,
    posts: List<PostDto>,
    loading: Boolean,
    refreshing: Boolean,
    error: String?,
    isDarkMode: Boolean,
    card: Color,
    foreground: Color,
    onToggleDarkMode: () -> Unit,
    onRefresh: () -> Unit,
    onReload: () -> Unit,
    onRecommendationSignal: (PostDto) -> Unit,
    onNavigate: (String) -> Unit,
    onOpenProfile: (Int) -> Unit,
    onOpenBoomerangs: () -> Unit,
    openPost: PostDto?,
    viewerRefreshPulse: Long,
    onCloseOpenPost: () -> Unit,
) {
    val tokens = LocalSinFiltroTokens.current
    Box(Modifier.fillMaxSize().background(tokens.screenBackground)) {
        Column(Modifier.fillMaxSize()) {
            FeedRootTopBar(
                user, isDarkMode, tokens.isGhost, foreground, onToggleDarkMode,
                onSearch = { onNavigate("buscar.php") },
                onPublish = { onNavigate("publicar.php") },
                onNotifications = { onNavigate("notificaciones.php") },
                onAdmin = { onNavigate("panel.php") },
                onProfile = { onNavigate("native-profile") },
            )
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AssistChip(onClick = { onNavigate("chat/index.php") }, label = { Text("Chats") })
                AssistChip(onClick = { onNavigate("chatgrupales/index.php") }, label = { Text("Grupos") })
                AssistChip(onClick = onOpenBoomerangs, label = { Text("Bumeranes") })
                AssistChip(onClick = onRefresh, label = { Text(if (refreshing) "Actualizando…" else "Actualizar") })
            }
            when {
                loading && posts.isEmpty() -> NativeLoadingPlaceholderContent()
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    if (!error.isNullOrBlank()) item { Text(error, color = Red, fontSize = 13.sp) }
                    if (posts.isEmpty() && error.isNullOrBlank()) item { Text("Aún no hay publicaciones.", color = tokens.textMuted) }
                    items(posts, key = { it.id }) { post -> FeedPostCard(post, card, foreground, onOpenProfile) }
                }
            }
        }
        if (openPost != null) {
            Column(Modifier.fillMaxSize().background(Color.Black).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                TextButton(onClick = onCloseOpenPost) { Text("Cerrar", color = Color.White) }
                FeedPostCard(openPost, Color(0xFF1C1C1C), Color.White, onOpenProfile)
            }
        }
    }
}

@Composable
internal fun RootIndexScreen(
    currentUser: UserDto,
    posts: List<PostDto>,
    loading: Boolean,
    error: String,
    showTheme: Boolean,
    card: Color,
    fg: Color,
    onTheme: () -> Unit,
    onMenu: () -> Unit,
    onRefresh: () -> Unit,
    onPost: (PostDto) -> Unit,
    onOpenPage: (String) -> Unit,
    onOpenUser: (Int) -> Unit,
    onReport: (PostDto) -> Unit,
    openPost: PostDto?,
    onClosePost: () -> Unit,
) {
    RootIndexScreen(
        user = currentUser, posts = posts, loading = loading, refreshing = false, error = error,
        isDarkMode = showTheme, card = card, foreground = fg, onToggleDarkMode = onTheme,
        onRefresh = onRefresh, onReload = onRefresh, onRecommendationSignal = {}, onNavigate = onOpenPage,
        onOpenProfile = onOpenUser, onOpenBoomerangs = {}, openPost = openPost, viewerRefreshPulse = 0L,
        onCloseOpenPost = onClosePost,
    )
}

@Composable
private fun FeedPostCard(post: PostDto, card: Color, foreground: Color, onOpenProfile: (Int) -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(card).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                post.nombre.ifBlank { post.usuario },
                color = foreground, fontWeight = FontWeight.Bold, fontSize = 15.sp,
                modifier = Modifier.weight(1f).clickable { onOpenProfile(post.user_id) }
            )
            Text(post.fecha, color = Muted, fontSize = 11.sp)
        }
        if (post.descripcion.isNotBlank()) Text(post.descripcion, color = foreground, fontSize = 15.sp)
        Text("♥ ${post.likes}   💬 ${post.comments}", color = Muted, fontSize = 12.sp)
    }
}
