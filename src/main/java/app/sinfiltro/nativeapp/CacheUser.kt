/*
 * Wraps caching one already-updated user in a suspend call on ApiClient.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.UserDto

private class CacheUser(
    private val updated: UserDto,
) {
    suspend operator fun invoke() {
        ApiClient.cacheUser(updated)
    }
}
