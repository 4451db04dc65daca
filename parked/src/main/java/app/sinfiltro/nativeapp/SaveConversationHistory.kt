/*
 * Overwrites the conversation's stored history with the whole message snapshot as one JSON string.
 * Serialization failures are swallowed, and apply() writes to disk asynchronously.
 */
package app.sinfiltro.nativeapp

import android.content.SharedPreferences

import app.sinfiltro.nativeapp.data.NativeMessageDto

suspend fun saveConversationHistory(
    conversationHistoryPrefs: SharedPreferences,
    conversationHistoryKey: String,
    snapshot: List<NativeMessageDto>,
) {
    runCatching {
        conversationHistoryPrefs.edit()
            .putString(
                conversationHistoryKey,
                nativeConversationHistoryGson.toJson(snapshot),
            )
            .apply()
    }
}
