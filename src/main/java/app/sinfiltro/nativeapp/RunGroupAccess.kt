/*
 * Submits an entry action for a gated group, then re-reads the group's access state to decide the
 * outcome: on membership it clears the group's unread counters in the shared list, closes the
 * access dialog state and opens the group; otherwise it shows an error taken from the response
 * HTML or chosen from the refreshed status.
 */
package app.sinfiltro.nativeapp

import android.text.Html
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeGroupAccessResponse
import app.sinfiltro.nativeapp.data.NativeGroupItemDto
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.runGroupAccess(
    gateGroup: NativeGroupItemDto,
    info: NativeGroupAccessResponse,
    onOpenGroup: (Int) -> Unit,
    accessBusy: MutableState<Boolean>,
    accessError: MutableState<String>,
    groups: MutableState<List<NativeGroupItemDto>>,
    accessGroup: MutableState<NativeGroupItemDto?>,
    accessInfo: MutableState<NativeGroupAccessResponse?>
) {
    // Busy is reset in the finally block, so it is cleared on success, on failure and on
    // exceptions.
    accessBusy.value = true
    accessError.value = ""
    try {
        // Only the action matching the gate is filled; for gate "vip" it sends "pagar_entrar" and
        // an empty private action. The body is used only to extract an error.
        val html = ApiClient.api.submitGroupAccess(
            gateGroup.id,
            if (info.gate == "vip") "pagar_entrar" else "",
            info.csrf_vip,
            if (info.gate == "private") "solicitar_acceso" else "",
            info.csrf_private
        ).string()
        // Success is judged by this second request, not by the submit response.
        val refreshed = ApiClient.api.groupAccessInfo(gateGroup.id)
        if (!refreshed.ok) throw IllegalStateException(refreshed.message ?: "No se pudo verificar el resultado.")
        if (refreshed.is_member || refreshed.is_creator) {
            // Marking the group as read is best effort; failures are ignored.
            runCatching { ApiClient.api.groupIndexAction("marcar_leido", gateGroup.id) }
            groups.value = groups.value.map {
                if (it.id == gateGroup.id) it.copy(
                    is_member = true,
                    unread = 0,
                    mentions = 0
                ) else it
            }
            accessGroup.value = null
            accessInfo.value = null
            onOpenGroup(gateGroup.id)
        } else {
            val errorCardHtml = Regex("<div\\s+class=[\"']tg-error-card[\"']\\s*>(.*?)</div>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
                .find(html)?.groupValues?.get(1).orEmpty()
            // Strips tags, then decodes HTML entities of the first tg-error-card div's content.
            val serverMessage = Html.fromHtml(errorCardHtml.replace(Regex("<[^>]*>"), ""), Html.FROM_HTML_MODE_LEGACY).toString().trim()
            accessInfo.value = refreshed
            // Priority is the server message, then a pending request, then a gate-specific
            // fallback.
            accessError.value = if (serverMessage.isNotBlank()) {
                serverMessage
            } else if (refreshed.request_status == "pendiente") {
                "Tu solicitud está pendiente de aprobación."
            } else if (info.gate == "vip") {
                "El servidor no confirmó el pago ni tu entrada al grupo. No se debe repetir el cobro hasta verificar el saldo."
            } else "El servidor no confirmó la solicitud de entrada."
        }
    } catch (e: Exception) {
        // This also catches the exception thrown when refreshed.ok is false.
        accessError.value = e.message ?: "No se pudo completar la operación."
    } finally {
        accessBusy.value = false
    }
}
