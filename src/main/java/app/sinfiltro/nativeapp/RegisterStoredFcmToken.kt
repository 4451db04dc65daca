/*
 * Sends the push token that SinFiltroMessagingService.onNewToken kept in its preferences to the
 * server (guinos.php register_token), so pushes for the signed-in user reach this device. It runs
 * once a user is signed in; with no token kept yet nothing is sent, and a failure is dropped, so
 * the next sign-in or start tries again.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import app.sinfiltro.nativeapp.data.ApiClient

internal suspend fun registerStoredFcmToken(context: Context) {
    val token = context.getSharedPreferences(SinFiltroMessagingService.PREFS, Context.MODE_PRIVATE)
        .getString(SinFiltroMessagingService.KEY_TOKEN, null)
    if (token.isNullOrBlank()) return
    runCatching { ApiClient.api.registerFcmToken(token = token).string() }
}
