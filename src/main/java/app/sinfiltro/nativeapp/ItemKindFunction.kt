/*
 * Labels each list index "flash" or "post" based on the PostDto at that position.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.PostDto

class ItemKindFunction(private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): String {
        // Any item that is not a PostDto, including null, makes this cast throw.
        val item = items[index] as PostDto
        return if (item.is_flash || item.circular_publication) "flash" else "post"
    }
}
