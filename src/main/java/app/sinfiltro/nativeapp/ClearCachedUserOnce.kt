/*
 * Clears ApiClient's cached user through a single ApiClient.clearCachedUser call.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient

suspend fun clearCachedUserOnce() {
    ApiClient.clearCachedUser()
}
