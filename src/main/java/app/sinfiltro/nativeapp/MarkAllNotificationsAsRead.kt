/*
 * Asks the server to mark all notifications read, ignoring any failure.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient

suspend fun markAllNotificationsAsRead() {
    runCatching {
        ApiClient.api.markAllNotificationsRead().string()
    }
}
