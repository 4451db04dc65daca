/*
 * Pins a message through the group endpoint or the private endpoint, then reloads the pinned state
 * with loadNativePinnedSummary and clears the selection. Failures set error instead.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeMessageDto

internal suspend fun pinChatMessage(
    isGroup: Boolean,
    conversationId: Int,
    chosen: NativeMessageDto,
    pinnedMessageId: MutableIntState,
    pinnedSummary: MutableState<String>,
    selectedMessage: MutableState<NativeMessageDto?>,
    error: MutableState<String?>,
) {
    try {
        val r = if (isGroup) ApiClient.api.groupPinAction(conversationId, "pin", chosen.id) else ApiClient.api.privatePinnedAction(conversationId, "fijar_mensaje_chat", chosen.id)
        // Only ok is checked here, so a response that sets just success is treated as a failure.
        if (!r.ok) {
            error.value = r.error ?: "No se pudo fijar el mensaje."
            return
        }
        // pinnedMessageId and pinnedSummary are handed to loadNativePinnedSummary, so they are updated before
        // the selection is cleared.
        loadNativePinnedSummary(isGroup, conversationId, pinnedMessageId, pinnedSummary)
        selectedMessage.value = null
    } catch (e: Exception) {
        error.value = e.message ?: "Error al fijar el mensaje."
    }
}
