/*
 * Reads the cached message list from SharedPreferences on the IO dispatcher and parses it with
 * Gson, without touching the network.
 */
package app.sinfiltro.nativeapp

import android.content.SharedPreferences

import app.sinfiltro.nativeapp.data.NativeMessageDto

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * loadCachedConversationHistory
 *
 * Lee la fotografía previa de mensajes desde SharedPreferences (IO background)
 * para alimentar la vista de forma instantánea sin red.
 */
suspend fun loadCachedConversationHistory(
    prefs: SharedPreferences,
    conversationHistoryCacheKey: String,
): List<NativeMessageDto> = withContext(Dispatchers.IO) {
    // Any read or parse failure, such as malformed JSON, yields an empty list instead of throwing.
    runCatching {
        // A missing key defaults to "[]", which parses to an empty list.
        val json = prefs.getString(conversationHistoryCacheKey, "[]") ?: "[]"
        Gson().fromJson(json, NativeMessageListTypeToken().type)
            // A null or non-list parse result also falls back to an empty list.
            as? List<NativeMessageDto>
            ?: emptyList()
    }.getOrElse { emptyList() }
}
