/*
 * Reads why an account is blocked from the body of the server's 403 answer, a JSON object such as
 * {"ok":false,"blocked":true,"reason":"...","message":"..."}: the reason, else the message, else a
 * general text when the body is missing or not JSON.
 */
package app.sinfiltro.nativeapp

import org.json.JSONObject
import retrofit2.HttpException

internal fun HttpException.extractBlockedReason(): String {
    val body = runCatching { JSONObject(response()?.errorBody()?.string().orEmpty()) }.getOrNull()
    return body?.optString("reason").orEmpty().ifBlank { body?.optString("message").orEmpty() }
        .ifBlank { "Tu cuenta ha sido bloqueada." }
}
