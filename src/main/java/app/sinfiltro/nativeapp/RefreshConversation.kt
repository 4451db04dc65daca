/*
 * The one conversation refresh. It loads a private thread from chat.php (marking the peer's
 * messages read) or a group thread from chatgrupales/grupo_mensajes.php, and fills every state
 * holder of the open conversation from the answer: messages oldest first (local temporary bubbles
 * still waiting for their real message stay at the end), the peer's activity, the confidential
 * flags, the elimination mode and its proposal, the calls history, the chat-request flags, the
 * deletion requests and the messages the user liked. A message that arrived from someone else
 * since the last refresh plays the incoming sound and, in a group, is marked seen. On success the
 * error is cleared and, when a cache is named, the history is stored for the next opening.
 * Refreshes of one conversation run one at a time under refreshMutex.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeCallDto
import app.sinfiltro.nativeapp.data.NativeDeletionRequestDto
import app.sinfiltro.nativeapp.data.NativeMessageDto
import app.sinfiltro.nativeapp.data.NativeModeProposalDto
import app.sinfiltro.nativeapp.data.nativeDeletionRequests

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun refreshConversation(
    refreshMutex: Mutex,
    isGroup: Boolean,
    conversationId: Int,
    diagnosticFirstGroupLoad: MutableState<Boolean>,
    lastObservedChatMessageId: MutableIntState,
    messages: MutableState<List<NativeMessageDto>>,
    chatSoundInitialized: MutableState<Boolean>,
    currentUserId: Int,
    context: Context,
    stableMessageKeys: SnapshotStateMap<Int, Int>,
    remoteActivity: MutableState<String>,
    confidencialActivo: MutableState<Boolean>,
    confidencialDesbloqueado: MutableState<Boolean>,
    confidencialPalabra: MutableState<String>,
    eliminationMode: MutableState<String>,
    modeProposal: MutableState<NativeModeProposalDto?>,
    callsHistory: MutableState<List<NativeCallDto>>,
    solicitudChatRecibida: MutableState<Boolean>,
    solicitudChatEnviada: MutableState<Boolean>,
    deletionRequestsReceived: MutableState<Map<String, NativeDeletionRequestDto>>,
    deletionRequestsSent: MutableState<Map<String, NativeDeletionRequestDto>>,
    likedMessages: MutableState<Set<Int>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    conversationHistoryPrefs: SharedPreferences? = null,
    conversationHistoryKey: String = "",
) = refreshMutex.withLock {
    try {
        val response = if (isGroup) ApiClient.api.groupMessages(conversationId) else ApiClient.api.privateMessages(conversationId)
        if (!response.ok && !response.success) {
            error.value = response.error ?: response.message ?: "No se pudieron cargar los mensajes."
            return@withLock
        }
        val fresh = nativeMessagesChronological(response.mensajes)
        val known = messages.value.filter { it.id > 0 }.map { it.id }.toSet()
        val pending = messages.value.filter { it.id < 0 }.toMutableList()
        // A temporary bubble whose real message has arrived hands it its animation key and goes,
        // so the message neither shows twice nor plays its entrance again.
        fresh.filter { it.id !in known && it.nativeAuthorId(isGroup) == currentUserId }.forEach { real ->
            val temporary = pending.firstOrNull { it.mensaje == real.mensaje } ?: return@forEach
            stableMessageKeys[real.id] = stableMessageKeys[temporary.id] ?: temporary.id
            pending.remove(temporary)
        }
        messages.value = fresh + pending

        // The first answer only sets the baseline; later, a message from someone else above it is
        // new: it sounds, and in a group it is reported seen.
        val incoming = fresh.filter { it.nativeAuthorId(isGroup) != currentUserId && it.id > lastObservedChatMessageId.intValue }
        if (incoming.isNotEmpty()) {
            if (chatSoundInitialized.value) playIncomingMessageSound(context)
            if (isGroup) runCatching { ApiClient.api.markGroupMessagesSeen(conversationId, incoming.joinToString(",") { it.id.toString() }) }
            lastObservedChatMessageId.intValue = incoming.maxOf { it.id }
        }
        chatSoundInitialized.value = true
        if (isGroup && diagnosticFirstGroupLoad.value) {
            diagnosticFirstGroupLoad.value = false
            CrashDiagnostics.log("grupo", "primera carga del grupo $conversationId: ${fresh.size} mensajes")
        }

        remoteActivity.value = response.estado_actividad
        confidencialActivo.value = response.confidencial_activo
        confidencialDesbloqueado.value = response.confidencial_desbloqueado
        confidencialPalabra.value = response.palabra.orEmpty()
        eliminationMode.value = response.modo_eliminacion
        modeProposal.value = response.propuesta_modo
        callsHistory.value = response.llamadas
        solicitudChatRecibida.value = response.solicitud_chat_recibida
        solicitudChatEnviada.value = response.solicitud_chat_enviada
        deletionRequestsReceived.value = nativeDeletionRequests(response.solicitudes_recibidas)
        deletionRequestsSent.value = nativeDeletionRequests(response.solicitudes_enviadas)
        likedMessages.value = fresh.filter { it.liked.nativeApiBoolean() || it.me_gusta.nativeApiBoolean() }.map { it.id }.toSet()
        error.value = null
        if (conversationHistoryPrefs != null) saveConversationHistory(conversationHistoryPrefs, conversationHistoryKey, fresh)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "No se pudo conectar con Sin/Filtro."
    } finally {
        loading.value = false
    }
}

/** Oldest first, as the list draws them; equal ids keep the server's order. */
internal fun nativeMessagesChronological(list: List<NativeMessageDto>): List<NativeMessageDto> = list.sortedBy { it.id }

/** The author of a message: groups name them in usuario_id, private chats in emisor_id. */
internal fun NativeMessageDto.nativeAuthorId(isGroup: Boolean): Int = if (isGroup) usuario_id else emisor_id

private fun playIncomingMessageSound(context: Context) {
    // A failed playback never stops the refresh; the player releases itself when done.
    runCatching {
        MediaPlayer.create(context, R.raw.notificacion)?.apply {
            setOnCompletionListener { it.release() }
            start()
        }
    }
}
