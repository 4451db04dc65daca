/*
 * Loads the pinned message summary for a conversation or group by delegating to
 * loadNativePinnedSummary, which receives the holders for the pinned id and text. That one asks
 * chat.php (accion=obtener_fijado_chat) or chat_grupos.php (sf_pin_action=get); no pin gives id 0
 * and an empty text, and a failed request leaves both as they were.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient

suspend fun loadPinnedMessage(
    isGroup: Boolean,
    conversationId: Int,
    pinnedId: MutableIntState,
    pinnedText: MutableState<String>
) {
    loadNativePinnedSummary(
        isGroup = isGroup,
        conversationId = conversationId,
        pinnedId = pinnedId,
        pinnedText = pinnedText,
    )
}

internal suspend fun loadNativePinnedSummary(
    isGroup: Boolean,
    conversationId: Int,
    pinnedId: MutableIntState,
    pinnedText: MutableState<String>,
) {
    runCatching {
        val response = if (isGroup) ApiClient.api.groupPinAction(conversationId, "get")
        else ApiClient.api.privatePinnedAction(conversationId, "obtener_fijado_chat")
        if (response.ok) {
            pinnedId.intValue = response.pin?.mensaje_id ?: 0
            pinnedText.value = response.pin?.resumen.orEmpty()
        }
    }
}
