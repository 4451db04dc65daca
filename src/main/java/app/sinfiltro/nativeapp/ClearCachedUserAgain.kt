/*
 * Clears ApiClient's cached user with the same call as clearCachedUserOnce.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient

suspend fun clearCachedUserAgain() {
    ApiClient.clearCachedUser()
}
