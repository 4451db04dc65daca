/*
 * Holds a profile's audio as read-only values; every field defaults to empty or zero.
 */
package app.sinfiltro.nativeapp.data

data class ProfileAudioDto(
    val archivo: String = "",
    val inicio_segundos: Int = 0,
    val mensaje: String = "",
)
