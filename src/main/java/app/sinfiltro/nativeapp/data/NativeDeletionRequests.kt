/*
 * Turns a deletion-request payload, sent either as an object keyed by id or as an array, into a
 * map keyed by message id. Entries that fail to decode are dropped, and any other shape gives an
 * empty map.
 */
package app.sinfiltro.nativeapp.data

import com.google.gson.Gson
import com.google.gson.JsonElement

fun nativeDeletionRequests(element: JsonElement?): Map<String, NativeDeletionRequestDto> {
    if (element == null || element.isJsonNull) return emptyMap()
    val gson = Gson()
    return runCatching {
        when {
            // The key is `mensaje_id` when it is positive, otherwise the entry's own key; for
            // example, "7" holding an id of 0 stays under "7".
            element.isJsonObject -> element.asJsonObject.entrySet().mapNotNull { entry ->
                runCatching { gson.fromJson(entry.value, NativeDeletionRequestDto::class.java) }
                    .getOrNull()
                    ?.let { dto -> (dto.mensaje_id.takeIf { it > 0 }?.toString() ?: entry.key) to dto }
            }.toMap()
            // Array items need a positive id. When ids repeat, the later item wins.
            element.isJsonArray -> element.asJsonArray.mapNotNull { item ->
                runCatching { gson.fromJson(item, NativeDeletionRequestDto::class.java) }.getOrNull()
            }.filter { it.mensaje_id > 0 }.associateBy { it.mensaje_id.toString() }
            else -> emptyMap()
        }
    }.getOrDefault(emptyMap())
}
