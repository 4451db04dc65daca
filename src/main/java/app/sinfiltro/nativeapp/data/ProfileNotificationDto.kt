/*
 * Holds one profile notification; a no-argument instance has zero ids, false leida, empty text,
 * and "Sin/Filtro" as origen_nombre.
 */
package app.sinfiltro.nativeapp.data

data class ProfileNotificationDto(
    val id: Int = 0,
    val tipo: String = "",
    val mensaje: String = "",
    val leida: Boolean = false,
    val fecha: String = "",
    val origen_nombre: String = "Sin/Filtro",
    val origen_usuario: String = "",
    val origen_foto: String = "",
    val referencia_id: Int = 0,
    val usuario_origen_id: Int = 0,
)
