/*
 * Provides one coroutine scope for the whole process, running on the IO dispatcher. SupervisorJob
 * keeps one failing task from cancelling its siblings, and the handler logs any uncaught failure.
 */
package app.sinfiltro.nativeapp

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Alcance de corrutinas a nivel de proceso; un error se registra sin cancelar las demás tareas. */
object SinFiltroProcessScope {
    /**
     * Cancellation is a normal way for a coroutine to stop, so it is not logged.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        if (exception !is CancellationException) {
            Log.e("SinFiltroCoroutine", "Error en tarea de proceso", exception)
        }
    }

    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)
}
