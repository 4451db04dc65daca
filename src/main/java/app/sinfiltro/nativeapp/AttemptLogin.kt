/*
 * Signs a user in through the API, then uses the /me profile when it is available, caches that
 * profile, saves or forgets the credentials, plays a success animation and loads the feed. The
 * function returns nothing; all progress goes through the caller's MutableState holders. A 403
 * from either login or /me marks the account as blocked: the session, web storage and cookies are
 * wiped, and the block reason is published instead of an error.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.webkit.CookieManager
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.UserDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import retrofit2.HttpException

suspend fun attemptLogin(
    identifier: String,
    password: String,
    rememberLogin: Boolean,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    loginSuccessAnimation: MutableState<Boolean>,
    user: MutableState<UserDto?>,
    scope: CoroutineScope,
    feedRequestInFlight: MutableState<Boolean>,
    posts: MutableState<List<PostDto>>,
    feedLoading: MutableState<Boolean>,
    context: Context,
    accountBlocked: MutableState<Boolean>,
    blockedReason: MutableState<String>
) {
    loading.value = true
    error.value = ""

    try {
        // The identifier is trimmed but the password is sent as typed, and the same trimmed
        // identifier is the one saved below.
        val result = ApiClient.api.login(identifier.trim(), password)
        val resultUser = result.user
        // A response that is not ok, or that is ok but has no user, stops here. Loading must be
        // reset here because this return skips the reset at the end.
        if (!result.ok || resultUser == null) {
            error.value = result.message ?: "No se pudo iniciar sesión."
            loading.value = false
            return
        }

        // Prefer the fresh profile from /me; a blocked account (403) aborts the login.
        val loginUser = try {
            val me = ApiClient.api.me()
            if (me.ok) me.user ?: resultUser else resultUser
        } catch (blocked: HttpException) {
            // Rethrowing sends the error to the outer HttpException handler. Any other failure of
            // /me keeps the user from the login response.
            if (blocked.code() == 403) throw blocked
            resultUser
        } catch (_: Exception) {
            resultUser
        }

        ApiClient.cacheUser(loginUser)

        if (rememberLogin) {
            ApiClient.saveLoginCredentials(identifier.trim(), password)
        } else {
            ApiClient.clearSavedLoginCredentials()
        }

        loginSuccessAnimation.value = true
        // The user is published only after the 3.5 second animation, and before the animation flag
        // is cleared.
        delay(3500)
        user.value = loginUser
        loginSuccessAnimation.value = false
        loadFeed(scope, feedRequestInFlight, posts, feedLoading, user, context, error)
    } catch (e: HttpException) {
        if (e.code() == 403) {
            accountBlocked.value = true
            blockedReason.value = e.extractBlockedReason()
            user.value = null
            ApiClient.clearSession()
            // Storage and cookies are cleared on the IO dispatcher. The error is then emptied,
            // leaving blockedReason as the only message.
            withContext(Dispatchers.IO) {
                ApiClient.clearLegacyWebStorage()
                ApiClient.resetCookies()
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            }
            error.value = ""
        } else {
            error.value = "No se pudo iniciar sesión (${e.code()})."
        }
    } catch (e: Exception) {
        // Network and other failures show the exception message, or a fallback text when that
        // message is null.
        error.value = e.message ?: "No se pudo conectar con Sin/Filtro."
    }

    // Every path reaches this line except the early return above, which resets loading itself.
    loading.value = false
}
