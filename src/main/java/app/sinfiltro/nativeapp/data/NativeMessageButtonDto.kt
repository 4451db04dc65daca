/*
 * One message button; tipo defaults to "url" and the other fields default to blank strings.
 */
package app.sinfiltro.nativeapp.data

data class NativeMessageButtonDto(
    val tipo: String = "url",
    val nombre: String = "",
    val url: String = "",
    val icono: String = "",
)
