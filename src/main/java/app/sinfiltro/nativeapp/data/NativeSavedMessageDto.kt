/*
 * Flat record for one saved message, carrying its author, group, conversation and attached file
 * details under their snake_case names.
 */
package app.sinfiltro.nativeapp.data

/**
 * Every property has a default, so it builds with no arguments; only autor_foto and grupo_foto may
 * be null.
 */
data class NativeSavedMessageDto(
    val id: Int = 0,
    val origen_tipo: String = "",
    val mensaje_id: Int = 0,
    val grupo_id: Int = 0,
    val contenido: String = "",
    val tipo_mensaje: String = "texto",
    val archivo: String = "",
    val fecha_guardado: String = "",
    val autor_id: Int = 0,
    val autor_nombre: String = "Usuario",
    val autor_usuario: String = "",
    val autor_foto: String? = null,
    val grupo_nombre: String = "",
    val grupo_foto: String? = null,
    val conversacion_id: Int = 0,
    val clase: String = "guardado",
    val mime_type: String = "",
    val nombre_archivo: String = ""
)
