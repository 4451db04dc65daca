/*
 * Transfers coins to one boomerang item through the API, then updates the shown list and clears
 * coinItem; every failure but a cancellation, which goes on, becomes a message in error.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

internal suspend fun transferBoomerangCoins(
    selected: BumeranItem,
    coinAmount: MutableIntState,
    items: MutableState<List<BumeranItem>>,
    coinItem: MutableState<BumeranItem?>,
    error: MutableState<String>,
) {
    runCatching {
        val json = JSONObject(ApiClient.api.nativeBoomerangAction(
            action = "transferir",
            boomerangId = selected.id,
            amount = coinAmount.intValue,
        ).string())
        // A response without a true ok throws via error(), so onFailure shows the server's error
        // or mensaje text and the list stays unchanged.
        if (!json.optBoolean("ok")) error(json.optString("error", json.optString("mensaje", "No se pudo transferir.")))
        // Add the transferred coins to the selected item locally
        items.value = items.value.map { if (it.id == selected.id) it.copy(coins = it.coins + coinAmount.intValue) else it }
        // Cleared only after a successful transfer.
        coinItem.value = null
    }.onFailure { if (it is CancellationException) throw it; error.value = it.message ?: "Error al enviar monedas." }
}
