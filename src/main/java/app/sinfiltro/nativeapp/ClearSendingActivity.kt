/*
 * Resets the conversation's activity status by sending an empty one; failures are ignored.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient

internal suspend fun clearSendingActivity(conversationId: Int) {
    runCatching {
        ApiClient.api.updatePrivateActivity(conversationId, state = "")
    }
}
