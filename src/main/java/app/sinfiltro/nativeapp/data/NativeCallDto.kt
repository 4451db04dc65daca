/*
 * Holds one call record; every field defaults, so it can be built without arguments.
 */
package app.sinfiltro.nativeapp.data

data class NativeCallDto(
    val id: Int = 0,
    val emisor_id: Int = 0,
    val receptor_id: Int = 0,
    val tipo: String = "audio",
    val estado: String = "",
    val fecha_inicio: String = "",
    val fecha_fin: String? = null,
    val duracion: Int = 0
)
