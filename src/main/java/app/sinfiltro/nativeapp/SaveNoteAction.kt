/*
 * Creates a personal saved note from content. It raises uploadingState for the duration of the
 * call and clears any earlier error first.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient

internal class SaveNoteAction(
    private val content: String,
    private val uploadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val draftState: MutableState<String>,
    private val refreshKeyState: MutableIntState,
) {
    suspend operator fun invoke() {
        uploadingState.value = true
        errorState.value = ""
        try {
            val result = ApiClient.api.createPersonalSavedNote(content = content)
            // Either ok or success being true marks the call as successful.
            if (!result.ok && !result.success) {
                errorState.value = result.error ?: "No se pudo guardar la nota."
            } else {
                // The draft is cleared only on success, so text from a failed attempt stays in
                // place.
                draftState.value = ""
                // Incrementing the key gives anything keyed on it a new value.
                refreshKeyState.intValue = refreshKeyState.intValue + 1
            }
        } catch (error: Exception) {
            errorState.value = error.message ?: "No se pudo guardar la nota."
        } finally {
            // Resetting the flag here ensures it drops after success, failure or an exception.
            uploadingState.value = false
        }
    }
}
