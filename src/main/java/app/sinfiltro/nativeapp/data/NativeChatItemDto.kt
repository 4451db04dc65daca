/*
 * Holds one chat-list entry: image fields are nullable, counts default to zero, text fields to
 * empty strings.
 */
package app.sinfiltro.nativeapp.data

data class NativeChatItemDto(
    val id: Int = 0,
    val nombre: String = "",
    val usuario: String = "",
    val avatar_url: String? = null,
    val foto_perfil: String? = null,
    val preview: String = "",
    val fecha: String = "",
    val unread: Int = 0,
    val last_sender_id: Int = 0,
    val verified: Boolean = false,
    val message_count: Int = 0
)
