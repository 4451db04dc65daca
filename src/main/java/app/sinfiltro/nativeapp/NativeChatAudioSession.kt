/*
 * Holds one active chat audio player's pause callback; pauseAll runs it, swallowing errors, then
 * clears both fields.
 */
package app.sinfiltro.nativeapp

/**
 * Guarda el audio del chat en reproducción y permite pausarlo.
 */
object NativeChatAudioSession {
    var owner: Any? = null
    var pauseCurrent: (() -> Unit)? = null

    fun pauseAll() {
        try { pauseCurrent?.invoke() } catch (_: Throwable) {}
        owner = null
        pauseCurrent = null
    }
}
