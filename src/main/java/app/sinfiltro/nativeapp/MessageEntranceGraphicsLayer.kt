/*
 * Maps an entrance progress onto a graphics layer: the message fades in, grows from 96% to full
 * scale, and slides in from the side and from below.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class MessageEntranceGraphicsLayer(
    private val mine: Boolean,
    private val messageEntranceProgress: State<Float>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = messageEntranceProgress.value
        graphicsLayer.scaleX = 0.96f + (0.04f * messageEntranceProgress.value)
        graphicsLayer.scaleY = 0.96f + (0.04f * messageEntranceProgress.value)
        // At progress 0, own messages sit 24 px to the right and others 24 px to the left; at 0.5
        // the offset is 12 px, and at 1 it is 0.
        graphicsLayer.translationX = if (mine) {
            24f * (1f - messageEntranceProgress.value)
        } else {
            -24f * (1f - messageEntranceProgress.value)
        }
        graphicsLayer.translationY = 12f * (1f - messageEntranceProgress.value)
    }
}
