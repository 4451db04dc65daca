/*
 * Sends ICE candidate JSON as an "ice" signal, discarding any failure.
 */
package app.sinfiltro.nativeapp

internal suspend fun NativeCallEngine.sendIceCandidate(json: String) {
    runCatching { NativeCallApi.sendSignal(callId, "ice", json) }
}
