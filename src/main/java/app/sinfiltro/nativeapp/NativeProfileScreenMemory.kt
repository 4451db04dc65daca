/*
 * Keeps each user's loaded posts in memory, keyed by user id.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.PostDto

internal object NativeProfileScreenMemory {
    val postsByUser = mutableMapOf<Int, List<PostDto>>()
}
