/*
 * Builds a relative group-chat path from a group id and passes it to onOpen.
 */
package app.sinfiltro.nativeapp

internal class ViewerGroupOpenHandler(
    private val onOpen: (String) -> Unit
) : (Int) -> Unit {
    override fun invoke(groupId: Int) {
        onOpen("chatgrupales/chat_grupos.php?id=$groupId")
    }
}
