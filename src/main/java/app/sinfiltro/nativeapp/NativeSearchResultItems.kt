/*
 * The pieces of the search screen's result list. searchUsers asks buscar.php (ajax) for a term and
 * returns its JSON text; SearchMediaResult is one publication, boomerang or story of a found user.
 * searchHeader titles the list, searchUserItem draws one found user (a tap opens the profile)
 * with a strip per kind of media, and searchMediaItem is one tile of such a strip, whose tap
 * opens that media as a post in the viewer.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.ui.theme.SinFiltroVisualTokens
import coil.compose.AsyncImage

internal suspend fun searchUsers(term: String): String = ApiClient.api.searchGlobal(query = term).string()

internal data class SearchMediaResult(
    val id: Int,
    val file: String,
    val description: String,
    val type: String,
    val category: String,
)

@Composable
internal fun searchHeader(muted: Color) {
    Text("PERSONAS", color = muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 4.dp))
}

@Composable
internal fun searchUserItem(
    result: SearchUserResult,
    darkMode: Boolean,
    field: Color,
    onOpenProfile: (Int) -> Unit,
    fg: Color,
    muted: Color,
    onOpenPost: (PostDto) -> Unit,
    tokens: SinFiltroVisualTokens
) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(tokens.cardRadius)).background(field).padding(14.dp)) {
        Column(Modifier.fillMaxWidth().clickable { onOpenProfile(result.id) }) {
            Text(cleanNativeDisplayName(result.name), color = fg, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("@${result.username}", color = muted, fontSize = 13.sp)
            if (result.bio.isNotBlank()) Text(result.bio, color = fg, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        listOf("PUBLICACIONES" to result.publications, "BUMERANES" to result.boomerangs, "HISTORIAS" to result.stories).forEach { (title, media) ->
            SearchMediaStrip(title, media, fg, muted) { onOpenPost(buildSearchPost(result, it, title)) }
        }
    }
}

@Composable
internal fun searchMediaItem(item: SearchMediaResult, onOpen: (SearchMediaResult) -> Unit, foreground: Color, title: String) {
    Box(
        Modifier.size(86.dp).clip(RoundedCornerShape(12.dp)).background(Color(0x22888888)).clickable { onOpen(item) },
        contentAlignment = Alignment.Center
    ) {
        if (item.file.isNotBlank()) {
            AsyncImage(mediaUrl(item.file), item.description, rememberAuthenticatedImageLoader(), Modifier.size(86.dp), contentScale = ContentScale.Crop)
        } else {
            Text(item.description.ifBlank { title.lowercase() }, color = foreground, fontSize = 11.sp, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(6.dp))
        }
    }
}
