/*
 * Lets only one chat video play at a time. When a new token is activated, the previous stop
 * callback runs first. Deactivate clears only the owning token. All methods lock this object.
 */
package app.sinfiltro.nativeapp

/** Solo un vídeo del chat activo a la vez. */
internal object NativeChatVideoSession {
    private var activeToken: Any? = null
    private var stopCurrent: (() -> Unit)? = null

    @Synchronized
    fun activate(token: Any, onStop: () -> Unit) {
        // Activating the same token again just replaces its callback without stopping it.
        if (activeToken !== token) {
            runCatching { stopCurrent?.invoke() }
        }
        activeToken = token
        stopCurrent = onStop
    }

    @Synchronized
    fun deactivate(token: Any) {
        if (activeToken === token) {
            activeToken = null
            stopCurrent = null
        }
    }

    @Synchronized
    fun stopAll() {
        runCatching { stopCurrent?.invoke() }
        activeToken = null
        stopCurrent = null
    }
}
