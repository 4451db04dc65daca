/*
 * Immutable snapshot of call screen state; the defaults describe a call still being prepared, with
 * no error.
 */
package app.sinfiltro.nativeapp

data class NativeCallUiState(
    val status: String = "Preparando llamada...",
    val connected: Boolean = false,
    val elapsedSeconds: Int = 0,
    val muted: Boolean = false,
    val speaker: Boolean = false,
    val video: Boolean = false,
    val recording: Boolean = false,
    val ended: Boolean = false,
    val error: String? = null
)
