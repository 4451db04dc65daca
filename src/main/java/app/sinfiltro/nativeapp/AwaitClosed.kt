/*
 * Suspends the caller until the socket's closed signal completes.
 */
package app.sinfiltro.nativeapp

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitClosed(closed: CompletableDeferred<Unit>) = closed.await()
