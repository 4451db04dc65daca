/*
 * Runs the page's touch-blocking loop inside a pointer event scope.
 */
package app.sinfiltro.nativeapp

import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.handlePageTouches(pageIsActive: Boolean) {
    awaitPointerEventScope { consumePointerEvents(pageIsActive) }
}
