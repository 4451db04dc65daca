/*
 * Keeps a single reference to the active controller. deactivate clears it only when the caller is
 * the current holder, so an older controller cannot clear a newer one. Both methods synchronize on
 * the object.
 */
package app.sinfiltro.nativeapp

/**
 * Ensures only one feed video plays at a time.
 */
internal object FeedVideoPlaybackCoordinator {
    private var activeController: FeedPublicationVideoController? = null

    @Synchronized
    fun activate(controller: FeedPublicationVideoController) {
        if (activeController === controller) return
        activeController?.pauseFromCoordinator()
        activeController = controller
    }

    @Synchronized
    fun deactivate(controller: FeedPublicationVideoController) {
        if (activeController === controller) {
            activeController = null
        }
    }
}
