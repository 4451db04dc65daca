/*
 * Reports the "enviando" activity for a conversation, swallowing any request failure.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient

private suspend fun notifyActivity(conversationId: Int) {
    runCatching { ApiClient.api.updatePrivateActivity(conversationId, state = "enviando") }
}
