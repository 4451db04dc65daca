/*
 * Loads the pinned message summary for a conversation or group by delegating to
 * loadNativePinnedSummary, which receives the holders for the pinned id and text.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * loadPinnedMessage
 *
 * Responsabilidad única: Exportar el consultor de redacción de mensajes anclados.
 */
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
