/*
 * Boomerangs in their plain form: everyone's (profileUserId 0) or one profile's, read from
 * boomerangs/index.php?accion=lista_nativa and listed with author, description, likes and
 * comments. parseBumeranItems turns that answer, {"ok":true,"boomerangs":[...]}, into BumeranItem
 * values; a refusal throws the server's error.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun NativeBoomerangsScreen(
    isDarkMode: Boolean,
    currentUserAvatarUrl: String,
    currentUserId: Int,
    profileUserId: Int,
    onBack: () -> Unit,
) {
    NativeScreenScaffold(title = "Bumeranes", onBack = onBack) {
        NativeRemoteList(
            key = profileUserId,
            empty = "Todavía no hay bumeranes.",
            load = { parseBumeranItems(loadBoomerangsResponseText(profileUserId)) },
        ) { item ->
            NativeListRow(
                cleanNativeDisplayName(item.name.ifBlank { item.username }),
                item.description,
                "♥ ${item.likes}  💬 ${item.comments}"
            )
        }
    }
}

internal fun parseBumeranItems(text: String): List<BumeranItem> {
    val json = JSONObject(text)
    if (!json.optBoolean("ok")) error(json.optString("error", "No se pudieron cargar los bumeranes."))
    val array = json.optJSONArray("boomerangs") ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { item ->
        val media = item.optString("archivo")
        BumeranItem(
            id = item.optInt("id"),
            userId = item.optInt("usuario_id"),
            name = item.optString("nombre"),
            username = item.optString("usuario"),
            avatar = item.optString("foto_perfil"),
            description = item.optString("descripcion"),
            media = media,
            kind = item.optString("tipo"),
            mime = item.optString("mime"),
            isSin = media.substringBefore('?').endsWith(".sin", ignoreCase = true),
            likes = item.optInt("likes"),
            liked = item.optBoolean("me_gusta"),
            comments = item.optInt("comentarios"),
            saved = item.optBoolean("guardado"),
            coins = item.optInt("monedas"),
            verified = item.optBoolean("verificado"),
        )
    }
}
