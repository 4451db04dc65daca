/*
 * Loads the private chats list (api/v1/chats.php with the trimmed search text) into the chats
 * window's state. Each call takes the next generation number, and an answer that arrives after a
 * newer call started is dropped, so a slow answer for an old search never replaces a newer list.
 * An unfiltered list is also written, encrypted, to the window's cache preferences, which
 * cachedNativeChats reads so that a reopened window shows the last list at once, offline too.
 * A failure keeps the list on screen and sets error.
 */
package app.sinfiltro.nativeapp

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeChatItemDto
import app.sinfiltro.nativeapp.data.SessionCookieCrypto
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope

private const val CACHED_CHATS_KEY = "cached_chats"

internal fun loadNativeChats(
    scope: CoroutineScope,
    query: MutableState<String>,
    chatLoadGeneration: MutableIntState,
    chatCachePrefs: SharedPreferences,
    chats: MutableState<List<NativeChatItemDto>>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
) {
    val generation = chatLoadGeneration.intValue + 1
    chatLoadGeneration.intValue = generation
    val search = query.value.trim()
    scope.launchSafely {
        loading.value = true
        try {
            val response = ApiClient.api.nativeChats(search)
            if (generation != chatLoadGeneration.intValue) return@launchSafely
            if (response.ok) {
                chats.value = response.chats
                error.value = ""
                if (search.isEmpty()) {
                    chatCachePrefs.edit().putString(CACHED_CHATS_KEY, SessionCookieCrypto.encrypt(Gson().toJson(response.chats))).apply()
                }
            } else {
                error.value = response.message ?: "No se pudieron cargar los chats."
            }
        } catch (e: Exception) {
            if (generation == chatLoadGeneration.intValue) error.value = e.message ?: "Error de conexión."
        } finally {
            if (generation == chatLoadGeneration.intValue) loading.value = false
        }
    }
}

/** The last unfiltered list, or an empty one when none was kept or it can't be read. */
internal fun cachedNativeChats(chatCachePrefs: SharedPreferences): List<NativeChatItemDto> = runCatching {
    val stored = chatCachePrefs.getString(CACHED_CHATS_KEY, null) ?: return emptyList()
    Gson().fromJson(SessionCookieCrypto.decrypt(stored), Array<NativeChatItemDto>::class.java).toList()
}.getOrDefault(emptyList())
