/*
 * Opens a group from its list entry, trusting the cached membership for members and asking the API
 * for access first otherwise. The class is passed as a () -> Unit callback and writes shared
 * Compose state. accessGroup and accessInfo feed the access dialog, and accessError and
 * accessLoading report progress. groups is updated so that an opened group shows as joined with no
 * unread counts.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeGroupAccessResponse
import app.sinfiltro.nativeapp.data.NativeGroupItemDto
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class NativeGroupOpenAction(
    private val item: NativeGroupItemDto,
    private val scope: CoroutineScope,
    private val onOpenGroup: (Int) -> Unit,
    private val accessGroup: MutableState<NativeGroupItemDto?>,
    private val accessInfo: MutableState<NativeGroupAccessResponse?>,
    private val accessError: MutableState<String>,
    private val accessLoading: MutableState<Boolean>,
    private val groups: MutableState<List<NativeGroupItemDto>>,
) : () -> Unit {
    override fun invoke() {
        openGroup()
    }

    fun openGroup() {
        if (item.is_member) {
            // onOpenGroup is called right after launching, without waiting for openMemberGroup to
            // finish.
            scope.launchSafely { openMemberGroup(item) }
            onOpenGroup(item.id)
        } else {
            // Clears any earlier dialog, info and error before the request, so stale results are
            // not shown while loading.
            accessGroup.value = null
            accessInfo.value = null
            accessError.value = ""
            accessLoading.value = true
            scope.launchSafely {
                try {
                    val info = ApiClient.api.groupAccessInfo(item.id)
                    // error() throws, so a refused or failed lookup goes to the catch block and is
                    // shown as accessError.
                    if (!info.ok) error(info.message ?: "No se pudo consultar el acceso.")
                    if (info.is_member || info.is_creator) {
                        // Already inside the group: open it directly.
                    } else if (info.gate == "open") {
                        val joinResp = ApiClient.api.joinPublicGroup(item.id)
                        val joinBody = JSONObject(joinResp.string())
                        if (!joinBody.optBoolean("ok")) error(joinBody.optString("message", "No se pudo entrar al grupo."))
                    } else {
                        // Restricted group: show the access dialog instead.
                        accessGroup.value = item
                        accessInfo.value = info
                        // The finally block still runs on this return, so loading ends while the
                        // dialog stays open.
                        return@launchSafely
                    }
                    // A failure to mark the group read is ignored, and the group still opens.
                    runCatching { ApiClient.api.groupIndexAction("marcar_leido", item.id) }
                    groups.value = groups.value.map { g ->
                        if (g.id == item.id) {
                            g.copy(
                                is_member = true,
                                unread = 0,
                                mentions = 0,
                                replies = 0,
                            )
                        } else {
                            g
                        }
                    }
                    accessGroup.value = null
                    onOpenGroup(item.id)
                } catch (e: Exception) {
                    // accessInfo stays null here, so the dialog gets the group and the message but
                    // no access details.
                    accessGroup.value = item
                    accessError.value = e.message ?: "No se pudo consultar el acceso al grupo."
                } finally {
                    accessLoading.value = false
                }
            }
        }
    }
}
