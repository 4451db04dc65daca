/*
 * Opens the share dialog for one message and loads the possible recipients in the background. The
 * dialog state is set at once, with the loading flag raised. A coroutine on the given scope then
 * fills the user and group lists or records an error.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeMessageDto
import app.sinfiltro.nativeapp.data.ShareRecipientDto
import kotlinx.coroutines.CoroutineScope

internal class OpenShareDialog(
    private val msg: NativeMessageDto,
    private val scope: CoroutineScope,
    private val shareDialogMessage: MutableState<NativeMessageDto?>,
    private val shareSelected: MutableState<Set<String>>,
    private val shareLoading: MutableState<Boolean>,
    private val shareUsers: MutableState<List<ShareRecipientDto>>,
    private val shareGroups: MutableState<List<ShareRecipientDto>>,
    private val error: MutableState<String?>
) : () -> Unit {
    override operator fun invoke() {
        shareDialogMessage.value = msg
        // Earlier picks are cleared so each opening starts with nothing selected.
        shareSelected.value = emptySet()
        shareLoading.value = true

        scope.launchSafely {
            try {
                val response = ApiClient.api.shareRecipients()
                if (response.ok) {
                    shareUsers.value = response.usuarios
                    shareGroups.value = response.grupos
                } else {
                    error.value = response.error ?: "No se pudieron cargar los usuarios."
                    // Resetting the dialog message to null undoes the opening step when recipients
                    // cannot be loaded.
                    shareDialogMessage.value = null
                }
            } catch (e: Exception) {
                error.value = e.message ?: "Error al cargar usuarios."
                shareDialogMessage.value = null
            } finally {
                // This runs on success, server error and exception alike, so the loading flag is
                // cleared on every outcome.
                shareLoading.value = false
            }
        }
    }
}
