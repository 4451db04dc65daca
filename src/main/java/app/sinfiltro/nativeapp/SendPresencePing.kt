/*
 * Sends a presence ping to the server.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient

suspend fun sendPresencePing() {
    // Errors are swallowed, so callers need no error handling.
    runCatching { ApiClient.api.presencePing() }
}
