/*
 * The list body of the plain native screens. NativeRemoteList loads its items with `load` each
 * time `key` changes (a refresh pulse, a counter bumped after sending) and shows, in that order of
 * priority, a spinner on the first load, the load's error, the `empty` text or the rows. A load
 * that answers ok=false throws its message, so it shows as the error. NativeListRow is one
 * tappable row: a title, a muted line under it and an optional note on the right.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.ui.theme.LocalSinFiltroTokens

@Composable
internal fun <T> NativeRemoteList(
    key: Any?,
    empty: String,
    load: suspend () -> List<T>,
    modifier: Modifier = Modifier,
    header: LazyListScope.() -> Unit = {},
    row: @Composable (T) -> Unit
) {
    val tokens = LocalSinFiltroTokens.current
    var items by remember { mutableStateOf<List<T>?>(null) }
    var error by remember { mutableStateOf("") }
    LaunchedEffect(key) {
        try {
            items = load()
            error = ""
        } catch (e: Exception) {
            error = e.message ?: "No se pudo conectar con Sin/Filtro."
        }
    }
    val loaded = items
    LazyColumn(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        header()
        when {
            error.isNotBlank() -> item { Text(error, color = Red, fontSize = 14.sp, modifier = Modifier.padding(vertical = 16.dp)) }
            loaded == null -> item { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { NativeLoadingPlaceholderContent() } }
            loaded.isEmpty() -> item { Text(empty, color = tokens.textMuted, fontSize = 14.sp, modifier = Modifier.padding(vertical = 16.dp)) }
            else -> items(loaded) { row(it) }
        }
    }
}

@Composable
internal fun NativeListRow(title: String, subtitle: String, note: String = "", onClick: () -> Unit = {}) {
    val tokens = LocalSinFiltroTokens.current
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = tokens.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (subtitle.isNotBlank()) Text(subtitle, color = tokens.textMuted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            if (note.isNotBlank()) Text(note, color = Red, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        HorizontalDivider(color = tokens.hairlineBorder)
    }
}
