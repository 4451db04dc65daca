/*
 * Lets an active page receive touches normally, while an inactive page blocks them.
 */
package app.sinfiltro.nativeapp

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// An inactive page swallows every touch in the initial pass so its children never see it.
suspend fun AwaitPointerEventScope.consumePointerEvents(pageIsActive: Boolean) {
    // Loops for as long as the pointer coroutine lives. An active page listens in the Final pass
    // and consumes nothing.
    while (true) {
        val event = awaitPointerEvent(
            pass = if (pageIsActive) PointerEventPass.Final else PointerEventPass.Initial
        )
        if (!pageIsActive) event.changes.forEach { it.consume() }
    }
}
