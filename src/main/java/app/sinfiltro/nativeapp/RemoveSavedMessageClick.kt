/*
 * Click handler for removing a saved item. It builds a composite key from the item and launches
 * RemoveSavedMessageAction through launchSafely, passing along the caller's shared states.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.NativeSavedMessageDto
import kotlinx.coroutines.CoroutineScope

internal class RemoveSavedMessageClick(
    private val item: NativeSavedMessageDto,
    private val scope: CoroutineScope,
    private val removingKeyState: MutableState<String>,
    private val messagesState: MutableState<List<NativeSavedMessageDto>>,
    private val errorState: MutableState<String>,
)  : () -> Unit {
    override fun invoke() {
        // For example, clase "chat", id 7, origen_tipo "grupo" and mensaje_id 42 give
        // "chat:7:grupo:42".
        val key = "${item.clase}:${item.id}:${item.origen_tipo}:${item.mensaje_id}"
        scope.launchSafely {
        RemoveSavedMessageAction(key = key, item = item, removingKeyState = removingKeyState, messagesState = messagesState, errorState = errorState).invoke()
        }
    }
}
