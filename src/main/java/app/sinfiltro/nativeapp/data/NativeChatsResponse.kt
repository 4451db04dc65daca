/*
 * Wraps chats with a success flag that defaults to false.
 */
package app.sinfiltro.nativeapp.data

data class NativeChatsResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val chats: List<NativeChatItemDto> = emptyList()
)
