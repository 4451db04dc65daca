/*
 * Fetches one item's comments from the API, parses the JSON reply into BumeranComment rows and
 * writes the result into a Compose state holder.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import org.json.JSONObject

internal suspend fun loadBumeranComments(item: BumeranItem, comments: MutableState<List<BumeranComment>>) {
    // runCatching covers both the request and the parsing, and getOrDefault turns any thrown
    // exception into an empty list.
    val loaded = runCatching {
        val response = ApiClient.api.nativeBoomerangComments(boomerangId = item.id).string()
        val json = JSONObject(response)
        // optJSONArray gives null when the key is missing or not an array, and the null check then
        // yields an empty list.
        val array = json.optJSONArray("comentarios")
        buildList {
            if (array != null) {
                for (index in 0 until array.length()) {
                    // A non-object element is skipped, so one bad row leaves the others shown.
                    val row = array.optJSONObject(index) ?: continue
                    add(
                        BumeranComment(
                            id = row.optInt("id"),
                            authorId = row.optInt("usuario_id"),
                            author = cleanBumeranName(row.optString("nombre")),
                            handle = cleanBumeranName(row.optString("usuario")),
                            photo = row.optString("foto_perfil"),
                            text = row.optString("comentario"),
                            canDelete = row.optBoolean("puede_eliminar"),
                            parentId = row.optInt("respuesta_a"),
                            likes = row.optInt("total_likes"),
                            liked = row.optBoolean("me_gusta"),
                        ),
                    )
                }
            }
        }
    }.getOrDefault(emptyList())
    // The state is always overwritten, so a failed load replaces earlier comments with an empty
    // list.
    comments.value = loaded
}
