/*
 * Asks the server to mark one notification, found by dto.id, as read; failures are caught and
 * dropped.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.ProfileNotificationDto

suspend fun markNotificationAsRead(dto: ProfileNotificationDto) {
    runCatching {
        ApiClient.api.markNotificationRead(notificationId = dto.id).string()
    }
}
