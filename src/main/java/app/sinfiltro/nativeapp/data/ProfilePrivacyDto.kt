/*
 * Carries a profile's privacy settings as plain boolean switches.
 */
package app.sinfiltro.nativeapp.data

/**
 * By default fecha de nacimiento, última conexión and cuenta privada are off, and every other
 * switch, including mensajes and comentarios, is on.
 */
data class ProfilePrivacyDto(
    val mostrar_fecha_nacimiento: Boolean = false,
    val mostrar_ubicacion: Boolean = true,
    val mostrar_enlaces: Boolean = true,
    val mostrar_seguidores: Boolean = true,
    val mostrar_siguiendo: Boolean = true,
    val mostrar_estado: Boolean = true,
    val cuenta_privada: Boolean = false,
    val permitir_mensajes: Boolean = true,
    val permitir_comentarios: Boolean = true,
    val mostrar_ultima_conexion: Boolean = false,
)
