/*
 * Stores the user carried in a MeResponse into ApiClient's user cache.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.MeResponse

suspend fun cacheResponseUser(response: MeResponse) {
    response.user?.let(ApiClient::cacheUser)
}
