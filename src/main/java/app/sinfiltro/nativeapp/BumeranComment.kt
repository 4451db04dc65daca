/*
 * Holds one comment on a boomerang as boomerangs/index.php?accion=comentarios gives it: its
 * author, text, the comment it answers (parentId, 0 for none), likes and whether the viewer liked
 * it or may delete it.
 */
package app.sinfiltro.nativeapp

internal data class BumeranComment(
    val id: Int,
    val authorId: Int,
    val author: String,
    val handle: String,
    val photo: String,
    val text: String,
    val canDelete: Boolean,
    val parentId: Int,
    val likes: Int,
    val liked: Boolean,
)

/** A boomerang author's name or handle as shown: markup stripped, spaces collapsed. */
internal fun cleanBumeranName(name: String): String = cleanNativeDisplayName(name)
