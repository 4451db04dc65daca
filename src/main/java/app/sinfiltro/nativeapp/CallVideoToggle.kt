/*
 * Toggles call video and turns any Throwable into a reported error, using fallback text when there
 * is no message.
 */
package app.sinfiltro.nativeapp

// Activa/desactiva el vídeo de la llamada y avisa del error si no se puede
internal suspend fun toggleVideoReportingErrors(callEngine: NativeCallEngine) {
    try {
        callEngine.toggleVideo()
    } catch (exception: Throwable) {
        callEngine.reportError(exception.message ?: "No se pudo activar el vídeo.")
    }
}
