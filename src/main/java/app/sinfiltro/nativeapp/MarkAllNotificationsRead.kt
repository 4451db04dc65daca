/*
 * Marks all notifications read on the server, ignoring any failure and the response.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient

suspend fun markAllNotificationsRead() {
    runCatching { ApiClient.api.markAllNotificationsRead().string() }
}
