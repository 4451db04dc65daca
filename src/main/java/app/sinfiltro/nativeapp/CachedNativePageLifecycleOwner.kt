/*
 * Gives a page its own lifecycle that follows the host's lifecycle but stays at CREATED while the
 * page is inactive. Host events and setActive both recompute the state through syncState. dispose
 * detaches from the host and ends the lifecycle.
 */
package app.sinfiltro.nativeapp

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

internal class CachedNativePageLifecycleOwner(
    private val hostLifecycle: Lifecycle
) : LifecycleOwner {
    private val registry = LifecycleRegistry(this)
    private var pageActive = false
    private val hostObserver = LifecycleEventObserver { _, _ ->
        syncState()
    }

    override val lifecycle: Lifecycle
        get() = registry

    init {
        hostLifecycle.addObserver(hostObserver)
        syncState()
    }

    fun setActive(active: Boolean) {
        pageActive = active
        syncState()
    }

    private fun syncState() {
        val hostState = hostLifecycle.currentState
        // DESTROYED on the host always wins. Example: with the host RESUMED, an inactive page gets
        // CREATED, and setActive(true) moves it straight to RESUMED.
        registry.currentState = when {
            hostState == Lifecycle.State.DESTROYED -> Lifecycle.State.DESTROYED
            !pageActive -> Lifecycle.State.CREATED
            hostState.isAtLeast(Lifecycle.State.RESUMED) -> Lifecycle.State.RESUMED
            hostState.isAtLeast(Lifecycle.State.STARTED) -> Lifecycle.State.STARTED
            else -> Lifecycle.State.CREATED
        }
    }

    fun dispose() {
        // The observer is removed first, so host events no longer recompute the state after the
        // lifecycle ends.
        hostLifecycle.removeObserver(hostObserver)
        registry.currentState = Lifecycle.State.DESTROYED
    }
}
