/*
 * On each call, stores the captured post in coinPost so whatever observes that state can act on
 * it.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.PostDto

private class ViewerCoinAction(
    private val post: PostDto,
    private val coinPost: MutableState<PostDto?>
) : () -> Unit {
    override fun invoke() {
        coinPost.value = post
    }
}
