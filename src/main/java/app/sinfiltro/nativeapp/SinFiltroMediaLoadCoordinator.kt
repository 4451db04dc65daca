/*
 * Lets concurrent callers asking for the same decode share one running task instead of decoding
 * twice. Each request kind has its own map from a normalized key to a Deferred. awaitShared stores
 * a lazily started task, starts it, and every caller awaits it. The entry is dropped when the task
 * finishes, so neither results nor failures are kept for later calls.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * Deduplicación de decodificación por proceso. Sin caché de bytes en memoria;
 * solo comparte una tarea mientras está en vuelo.
 */
object SinFiltroMediaLoadCoordinator {
    /**
     * SupervisorJob keeps one failed decode from cancelling the others, and tasks outlive the
     * caller that started them.
     */
    private val processScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val fileTasks = ConcurrentHashMap<String, Deferred<SinfNativeDecoder.DecodedSinfFile>>()
    private val publicationTasks = ConcurrentHashMap<String, Deferred<SinfNativeDecoder.DecodedSinfBytes>>()
    private val boomerangTasks = ConcurrentHashMap<String, Deferred<SinfNativeDecoder.DecodedSinfBytes>>()

    private suspend fun <T> awaitShared(
        tasks: ConcurrentHashMap<String, Deferred<T>>,
        key: String,
        operation: suspend () -> T,
    ): T {
        val task = tasks.computeIfAbsent(key) {
            // LAZY start means the task cannot finish, and so fire the removal, before
            // computeIfAbsent has stored it.
            processScope.async(start = CoroutineStart.LAZY) { operation() }.also { started ->
                started.invokeOnCompletion {
                    // The two-argument remove only deletes the entry if it still maps to this
                    // exact task.
                    tasks.remove(key, started)
                }
            }
        }
        // start does nothing for callers who found the task already running, and await rethrows
        // any failure to each of them.
        task.start()
        return task.await()
    }

    /**
     * Key example: groupId 0, messageId 0, mode "Visor" and path " a.sinf " give the key
     * "0|0|visor|a.sinf".
     */
    suspend fun decodeToCachedFile(
        context: Context,
        mediaPath: String,
        mode: String,
        groupId: Int = 0,
        messageId: Int = 0,
    ): SinfNativeDecoder.DecodedSinfFile =
        awaitShared(fileTasks, "$groupId|$messageId|${mode.lowercase(Locale.ROOT)}|${mediaPath.trim()}") {
            SinfNativeDecoder.decodeToCachedFile(context.applicationContext, mediaPath, mode, groupId, messageId)
        }

    suspend fun decodePublication(
        context: Context,
        postId: Int,
        quality: String = "auto",
        fallbackMediaPath: String = "",
        fallbackMode: String = "visor",
    ): SinfNativeDecoder.DecodedSinfBytes =
        awaitShared(
            publicationTasks,
            "$postId|${quality.lowercase(Locale.ROOT)}|${fallbackMediaPath.trim()}|${fallbackMode.lowercase(Locale.ROOT)}",
        ) {
            SinfNativeDecoder.decodePublication(
                context.applicationContext,
                postId,
                quality,
                fallbackMediaPath,
                fallbackMode,
            )
        }

    suspend fun decodeBumeran(
        context: Context,
        boomerangId: Int,
        quality: String = "auto",
    ): SinfNativeDecoder.DecodedSinfBytes =
        awaitShared(boomerangTasks, "$boomerangId|${quality.lowercase(Locale.ROOT)}") {
            SinfNativeDecoder.decodeBumeran(context.applicationContext, boomerangId, quality)
        }
}
