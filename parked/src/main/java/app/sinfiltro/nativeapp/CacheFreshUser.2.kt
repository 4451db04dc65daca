/*
 * Stores a fresh user profile in the API client's user cache.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.UserDto

fun cacheFreshUser(fresh: UserDto) {
    ApiClient.cacheUser(fresh)
}
