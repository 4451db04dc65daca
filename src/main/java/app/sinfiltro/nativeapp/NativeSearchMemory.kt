/*
 * Maps each query string to its user search results, kept in memory.
 */
package app.sinfiltro.nativeapp

internal object NativeSearchMemory {
    val resultsByQuery = mutableMapOf<String, List<SearchUserResult>>()
}
