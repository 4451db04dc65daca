/*
 * Holds one guino from emisor to receptor, with defaults so absent fields become zero, empty or
 * "Usuario".
 */
package app.sinfiltro.nativeapp.data

data class GuinoDto(
    val id: Int = 0,
    val emisor_id: Int = 0,
    val receptor_id: Int = 0,
    val mensaje: String = "",
    val creado_en: String = "",
    val emisor_nombre: String = "Usuario",
    val emisor_usuario: String = "",
    val emisor_foto: String? = null
)
