package app.sinfiltro.nativeapp

import androidx.compose.foundation.lazy.LazyListState

/**
 * Desplaza la lista con animación hasta el elemento [target].
 */
private suspend fun nativeScrollToItem(listState: LazyListState, target: Int) = listState.animateScrollToItem(target)
