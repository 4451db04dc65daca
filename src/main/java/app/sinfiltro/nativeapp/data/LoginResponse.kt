/*
 * Carries a login outcome as an ok flag, an optional message and a nullable UserDto.
 */
package app.sinfiltro.nativeapp.data

data class LoginResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val user: UserDto? = null
)
