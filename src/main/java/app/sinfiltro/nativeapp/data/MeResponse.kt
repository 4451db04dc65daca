/*
 * Same shape as LoginResponse: an ok flag, an optional message and a nullable UserDto.
 */
package app.sinfiltro.nativeapp.data

data class MeResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val user: UserDto? = null
)
