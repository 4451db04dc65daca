/*
 * Asks the server whether the conversation's confidential content is unlocked, and records that in
 * the shared Compose state.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import org.json.JSONObject

internal suspend fun checkConfidencialDesbloqueado(
    conversationId: Int,
    confidencialDesbloqueado: MutableState<Boolean>
) {
    runCatching {
        val body = ApiClient.api.checkPrivateConfidential(userId = conversationId)
        // A missing key counts as locked; a failed request leaves the state as it was.
        confidencialDesbloqueado.value = JSONObject(body.string()).optBoolean("desbloqueado", false)
    }
}
