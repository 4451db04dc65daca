/*
 * Posts one heartbeat for the group. When the reply is ok, it copies member and online counts into
 * Compose state. Any thrown failure is swallowed by runCatching, which leaves the previous state
 * untouched.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.ApiClient

// Sends a group heartbeat and updates member counts and the other members' activities.
suspend fun refreshGroupPresence(
    conversationId: Int,
    groupMembersCount: MutableIntState,
    groupOnlineCount: MutableIntState,
    currentUserId: Int,
    groupActivitiesText: MutableState<String>
) {
    runCatching {
        val response = ApiClient.api.groupActivity(conversationId, "heartbeat", "")
        if (response.ok) {
            groupMembersCount.intValue = response.miembros
            groupOnlineCount.intValue = response.online
            // Entries from the current user and entries with blank activities are skipped, so the
            // entries A: reading and B: blank give "A: reading".
            groupActivitiesText.value = response.actividades
                .filter { it.usuario_id != currentUserId && it.actividad.isNotBlank() }
                .joinToString(", ") { "${it.nombre}: ${it.actividad}" }
        }
    }
}
