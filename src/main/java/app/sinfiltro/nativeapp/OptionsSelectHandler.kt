/*
 * Records the selected post in optionsPost. A later selection replaces the earlier one, and
 * nothing here sets it back to null.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.PostDto

internal class OptionsSelectHandler(
    private val optionsPost: MutableState<PostDto?>
) : (PostDto) -> Unit {
    override fun invoke(selected: PostDto) {
        optionsPost.value = selected
    }
}
