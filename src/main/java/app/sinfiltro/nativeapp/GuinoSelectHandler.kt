/*
 * Stores the selected post in guinoTarget after presetting guinoMessage to a fixed greeting. Each
 * selection therefore overwrites any message typed earlier.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.PostDto

internal class GuinoSelectHandler(
    private val guinoMessage: MutableState<String>,
    private val guinoTarget: MutableState<PostDto?>
) : (PostDto) -> Unit {
    override fun invoke(selected: PostDto) {
        guinoMessage.value = "Hola, ¿quieres hablar?"
        guinoTarget.value = selected
    }
}
