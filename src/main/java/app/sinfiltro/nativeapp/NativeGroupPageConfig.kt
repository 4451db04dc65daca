/*
 * Theme and fondo settings for a group page. By default, changing either is not allowed, the theme
 * is "normal", the strings are empty and the blur is 0.
 */
package app.sinfiltro.nativeapp

data class NativeGroupPageConfig(
    val themeInitial: String = "normal",
    val themeCsrf: String = "",
    val canChangeTheme: Boolean = false,
    val fondoCsrf: String = "",
    val canChangeFondo: Boolean = false,
    val fondoArchivo: String = "",
    val fondoBlurPct: Int = 0,
)
