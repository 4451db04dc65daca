/*
 * Reports the conversation's activity as "enviando"; runCatching swallows any network or server
 * failure.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient

internal suspend fun markSendingActivity(conversationId: Int) {
    runCatching {
        ApiClient.api.updatePrivateActivity(conversationId, state = "enviando")
    }
}
