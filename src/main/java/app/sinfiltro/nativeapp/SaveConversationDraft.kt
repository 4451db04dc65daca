/*
 * Writes the current draft under the same "draft_" key that the loader reads, applying the change
 * asynchronously.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

internal fun saveConversationDraft(
    preferences: android.content.SharedPreferences,
    conversationHistoryKey: String,
    draft: MutableState<String>
) {
    preferences.edit()
        .putString("draft_$conversationHistoryKey", draft.value)
        .apply()
}
