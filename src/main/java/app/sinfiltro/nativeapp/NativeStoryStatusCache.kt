/*
 * A thread-safe, process-wide map from an Int key to cached story lists.
 */
package app.sinfiltro.nativeapp

import java.util.concurrent.ConcurrentHashMap

internal object NativeStoryStatusCache {
    val stories = ConcurrentHashMap<Int, List<NativeStoryItem>>() // Historias cacheadas
}
