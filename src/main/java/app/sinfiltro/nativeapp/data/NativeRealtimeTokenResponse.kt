/*
 * Carries a token reply: a success flag, the token, and a nullable error that defaults to null.
 */
package app.sinfiltro.nativeapp.data

data class NativeRealtimeTokenResponse(
    val ok: Boolean = false,
    val token: String = "",
    val error: String? = null,
)
