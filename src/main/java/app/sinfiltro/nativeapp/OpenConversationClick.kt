/*
 * Opens a saved item's conversation, telling the callback whether it is a group and passing its
 * id.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.NativeSavedMessageDto

internal class OpenConversationClick(
    private val item: NativeSavedMessageDto,
    private val onOpenConversation: (Boolean, Int) -> Unit,
)  : () -> Unit {
    override fun invoke() {
        // Does nothing for personal items or ids of 0 or below.
        if (item.clase != "personal" && item.conversacion_id > 0) onOpenConversation(item.origen_tipo == "grupo", item.conversacion_id)
    }
}
