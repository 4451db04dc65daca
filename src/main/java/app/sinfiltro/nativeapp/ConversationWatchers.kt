/*
 * The polling watchers an open conversation runs beside its realtime socket (see
 * launchConversationJobs): the pinned message, the chat-request flags of a private chat while a
 * request is pending, and the peer's online state, for which the user's own presence is pinged on
 * the same beat. Each loops until its scope is cancelled.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.ApiClient

import kotlinx.coroutines.delay

internal const val NATIVE_PRESENCE_INTERVAL_MS = 20_000L

internal suspend fun watchPinnedMessage(
    isGroup: Boolean,
    conversationId: Int,
    pinnedMessageId: MutableIntState,
    pinnedSummary: MutableState<String>,
) {
    while (true) {
        loadPinnedMessage(isGroup, conversationId, pinnedMessageId, pinnedSummary)
        delay(15_000)
    }
}

/**
 * The flags come with every refresh; this only re-reads them while a request is pending, so an
 * answer given elsewhere reaches the screen without a full refresh.
 */
internal suspend fun watchChatRequests(
    conversationId: Int,
    solicitudChatRecibida: MutableState<Boolean>,
    solicitudChatEnviada: MutableState<Boolean>,
) {
    while (true) {
        delay(8_000)
        if (!solicitudChatRecibida.value && !solicitudChatEnviada.value) continue
        val response = runCatching { ApiClient.api.privateMessages(conversationId, markRead = 0) }.getOrNull() ?: continue
        if (!response.ok && !response.success) continue
        solicitudChatRecibida.value = response.solicitud_chat_recibida
        solicitudChatEnviada.value = response.solicitud_chat_enviada
    }
}

internal suspend fun watchPeerOnline(
    conversationId: Int,
    peerOnline: MutableState<Boolean?>,
) {
    while (true) {
        sendPresencePing()
        updatePeerOnline(conversationId, peerOnline)
        delay(NATIVE_PRESENCE_INTERVAL_MS)
    }
}
