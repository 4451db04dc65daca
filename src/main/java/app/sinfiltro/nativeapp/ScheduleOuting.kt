/*
 * Sends a scheduled outing for a conversation to the API while a busy flag in Compose state is
 * set. Success closes the dialog and asks for a realtime refresh. A rejection or an exception puts
 * a message into the shared error state.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import kotlinx.coroutines.channels.Channel

internal suspend fun scheduleOuting(
    conversationId: Int,
    name: String,
    date: String,
    time: String,
    reminder: Boolean,
    realtimeRefreshRequests: Channel<Unit>,
    scheduledOutingBusy: MutableState<Boolean>,
    showScheduledOutingDialog: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    scheduledOutingBusy.value = true
    try {
        val response = ApiClient.api.createScheduledOuting(
            recipientId = conversationId,
            name = name,
            date = date,
            time = time,
            reminderBefore = if (reminder) 1 else 0,
        )
        if (response.ok) {
            showScheduledOutingDialog.value = false
            // trySend never suspends, so if the channel cannot take the element, this refresh
            // request is dropped.
            realtimeRefreshRequests.trySend(Unit)
        } else {
            error.value = response.message ?: "No se pudo programar la salida."
        }
    } catch (e: Exception) {
        error.value = e.message ?: "No se pudo programar la salida."
    } finally {
        scheduledOutingBusy.value = false
    }
}
