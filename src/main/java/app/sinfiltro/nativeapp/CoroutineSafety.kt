/*
 * Launches a coroutine unless the scope's job is already inactive, returning null instead of a Job
 * when nothing is launched.
 */
package app.sinfiltro.nativeapp

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

fun CoroutineScope.launchSafely(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit
): Job? {
    return try {
        // A scope with no Job in its context counts as active, so launch goes ahead.
        if (coroutineContext[Job]?.isActive == false) null else launch(context = context, start = start, block = block)
    } catch (error: IllegalStateException) {
        // Only an IllegalStateException whose message mentions leaving the composition is logged
        // and dropped; any other is rethrown.
        if (error.message.orEmpty().contains("left the composition", ignoreCase = true)) {
            Log.d("SinFiltroCoroutine", "Se descartó una tarea solicitada desde una pantalla ya cerrada")
            null
        } else {
            throw error
        }
    }
}
