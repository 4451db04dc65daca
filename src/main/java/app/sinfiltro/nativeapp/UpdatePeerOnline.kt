/*
 * Asks the server which ids are online and sets peerOnline to whether conversationId appears among
 * them.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.ApiClient

import org.json.JSONObject

suspend fun updatePeerOnline(
    conversationId: Int,
    peerOnline: MutableState<Boolean?>
) {
    runCatching {
        val body = ApiClient.api.presenceCheck(conversationId.toString()).string()
        // A missing or non-array "online_ids" leaves found false.
        val onlineIds = JSONObject(body).optJSONArray("online_ids")
        var found = false
        if (onlineIds != null) {
            for (i in 0 until onlineIds.length()) {
                if (onlineIds.optInt(i) == conversationId) found = true
            }
        }
        // Only reached on success; any network or parsing error leaves peerOnline unchanged.
        peerOnline.value = found
    }
}
