/*
 * Toggles call video and turns any Throwable but a cancellation, which goes on, into a reported
 * error, using fallback text when there is no message.
 */
package app.sinfiltro.nativeapp

import kotlinx.coroutines.CancellationException

// Activa/desactiva el vídeo de la llamada y avisa del error si no se puede
internal suspend fun toggleVideoReportingErrors(callEngine: NativeCallEngine) {
    try {
        callEngine.toggleVideo()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Throwable) {
        callEngine.reportError(exception.message ?: "No se pudo activar el vídeo.")
    }
}
