/*
 * Fetches the given profile's boomerangs and returns the unparsed response body text.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient

internal suspend fun loadBoomerangsResponseText(profileUserId: Int): String {
    return ApiClient.api.nativeBoomerangs(userId = profileUserId).string()
}
