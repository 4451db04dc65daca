/*
 * Clears ApiClient's cached user with the same single ApiClient call.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient

suspend fun clearCachedUserNested() {
    ApiClient.clearCachedUser()
}
