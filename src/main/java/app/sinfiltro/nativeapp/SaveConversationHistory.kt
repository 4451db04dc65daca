/*
 * Overwrites the conversation's stored history with the whole message snapshot as one JSON string.
 * Serialization failures are swallowed, and apply() writes to disk asynchronously.
 */
package app.sinfiltro.nativeapp

import android.content.SharedPreferences

import app.sinfiltro.nativeapp.data.NativeMessageDto
import com.google.gson.Gson

// One Gson for every stored history; loadCachedConversationHistory reads the same plain JSON.
internal val nativeConversationHistoryGson: Gson = Gson()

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
