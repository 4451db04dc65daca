/*
 * Carries a profile's free-text fields and display settings as a data class, so equality and copy
 * come from the declared values. Every property has a default, so a no-argument instance is valid.
 */
package app.sinfiltro.nativeapp.data

/**
 * Text fields default to empty, color_perfil to "#111111", and light and dark modes keep separate
 * blur and density integers.
 */
data class ProfileInfoDto(
    val pronombres: String = "",
    val fecha_nacimiento: String = "",
    val ubicacion: String = "",
    val sitio_web: String = "",
    val profesion: String = "",
    val estudios: String = "",
    val intereses: String = "",
    val hobbies: String = "",
    val musica: String = "",
    val pelicula: String = "",
    val serie: String = "",
    val videojuego: String = "",
    val frase: String = "",
    val color_perfil: String = "#111111",
    val fondo_perfil: String = "",
    val emoji_perfil: String = "",
    val fondo_blur_claro: Int = 8,
    val fondo_densidad_claro: Int = 12,
    val fondo_blur_oscuro: Int = 12,
    val fondo_densidad_oscuro: Int = 28
)
