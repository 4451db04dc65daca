/*
 * Sends an empty activity value for a conversation, swallowing request failures.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient

private suspend fun clearActivity(conversationId: Int) {
    runCatching { ApiClient.api.updatePrivateActivity(conversationId, state = "") }
}
