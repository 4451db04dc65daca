/*
 * Social-state reply where the like and comment data each have two alternate fields, all nullable,
 * so readers must pick whichever one is set.
 */
package app.sinfiltro.nativeapp.data

data class NativeSocialStateResponse(
    val ok: Boolean = false,
    val liked: Any? = null,
    val me_gusta: Any? = null,
    val likes: Int? = null,
    val total_likes: Int? = null,
    val comentarios_count: Int? = null,
    val total_comentarios: Int? = null
)
