/*
 * Reads a conversation's stored draft text, returning an empty string when none exists.
 */
package app.sinfiltro.nativeapp

internal fun loadConversationDraft(
    preferences: android.content.SharedPreferences,
    conversationHistoryKey: String
): String {
    return preferences.getString("draft_$conversationHistoryKey", "") ?: ""
}
