/*
 * The one selection toggle of the conversation's messages: a message's id goes into the selection
 * or out of it. Removing the last id ends selection mode, so the bulk-delete confirmation closes
 * with it, since nothing is left to delete.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

internal fun toggleMessageSelection(selectedMessageIds: MutableState<Set<Int>>, showBulkDeleteConfirm: MutableState<Boolean>, id: Int) {
    val next = selectedMessageIds.value.toMutableSet()
    if (!next.add(id)) next.remove(id)
    selectedMessageIds.value = next
    if (next.isEmpty()) showBulkDeleteConfirm.value = false
}
