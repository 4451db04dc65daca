/*
 * Acts as a flow collector that stores every emitted (index, offset) scroll pair for one
 * conversation in SharedPreferences.
 */
package app.sinfiltro.nativeapp

import android.content.SharedPreferences

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollPositionSaver(
    private val conversationHistoryPrefs: SharedPreferences,
    private val conversationHistoryKey: String
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        // The key "chat7" yields "chat7_scroll_index". apply() updates memory at once and writes
        // to disk asynchronously.
        conversationHistoryPrefs.edit()
            .putInt("${conversationHistoryKey}_scroll_index", index)
            .putInt("${conversationHistoryKey}_scroll_offset", offset)
            .apply()
    }
}
