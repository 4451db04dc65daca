/*
 * Sends the "salir" group action for the conversation and discards both the response and any
 * failure.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient

suspend fun leaveGroup(conversationId: Int) {
    runCatching { ApiClient.api.groupActivity(conversationId, "salir", "") }
}
