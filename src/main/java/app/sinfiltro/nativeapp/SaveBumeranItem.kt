/*
 * Sends the "guardar" action for an item and, when the reply has ok true, copies the returned
 * saved flag into the matching list entry; failures set an error message.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import org.json.JSONObject

internal suspend fun saveBumeranItem(item: BumeranItem, items: MutableState<List<BumeranItem>>, error: MutableState<String>) {
    runCatching {
        val response = ApiClient.api.nativeBoomerangAction(action = "guardar", boomerangId = item.id).string()
        val json = JSONObject(response)
        // If ok is false or missing, the list stays unchanged and no error is set.
        if (json.optBoolean("ok")) {
            // Assigning a new list lets Compose observers see the change.
            items.value = items.value.map {
                if (it.id == item.id) it.copy(saved = json.optBoolean("guardado")) else it
            }
        }
    }.onFailure {
        error.value = it.message ?: "No se pudo guardar."
    }
}
