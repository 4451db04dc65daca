/*
 * One group activity entry: a user id, name and activity text.
 */
package app.sinfiltro.nativeapp.data

data class NativeGroupActivityItemDto(
    val usuario_id: Int = 0,
    val nombre: String = "",
    val actividad: String = ""
)
