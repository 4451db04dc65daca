/*
 * Suspends while the list animates its scroll to the given item index.
 */
package app.sinfiltro.nativeapp

private suspend fun scrollToItem(listState: androidx.compose.foundation.lazy.LazyListState, index: Int) {
    listState.animateScrollToItem(index)
}
