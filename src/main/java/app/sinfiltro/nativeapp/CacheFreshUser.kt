/*
 * Writes a freshly fetched user into ApiClient's user cache.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.UserDto

suspend fun cacheFreshUser(fresh: UserDto) {
    ApiClient.cacheUser(fresh)
}
